/*
 * Shows the account registration form and hands every entered value to AuthViewModel.register when
 * the button is pressed. Field contents live in local saveable state, while the view model
 * supplies two flows: state for loading, error and success, and config for the registration mode
 * and maintenance notice. Every field edit calls vm.clearError so an old error disappears once the
 * user changes input. When state reports success, a keyed effect calls onRegistered once, and a
 * registration mode of "closed" replaces the whole form with a notice and a login link.
 */
package de.obsavel.savechat.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.MaintenanceNote
import de.obsavel.savechat.ui.components.NoticeBanner
import de.obsavel.savechat.ui.components.PrimaryButton
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.LegalLinks
import de.obsavel.savechat.ui.components.TermsCheckbox
import de.obsavel.savechat.ui.theme.SaveChatTheme

@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onRegistered: () -> Unit,
    vm: AuthViewModel = viewModel()
) {
    val colors = SaveChatTheme.colors
    // uiState drives three things here: the error banner, the button's loading flag and the
    // success navigation below.
    val uiState by vm.state.collectAsState()
    // rememberSaveable keeps each field's text through configuration changes such as rotation, so
    // a half-filled form is not lost.
    var username by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordRepeat by rememberSaveable { mutableStateOf("") }
    var inviteCode by rememberSaveable { mutableStateOf("") }
    var acceptedTerms by rememberSaveable { mutableStateOf(false) }
    var invitedBy by rememberSaveable { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    // config.registration is compared as a plain string: "closed" hides the form, "invite" adds
    // the invite-code field, and any other value shows the normal form without it.
    val authConfig by vm.config.collectAsState()

    // Keyed on success, so the effect runs again only when that flag changes, and onRegistered
    // fires once instead of on every recomposition while success stays true.
    LaunchedEffect(uiState.success) {
        if (uiState.success) onRegistered()
    }

    ScreenBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            IconButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Zurück",
                    tint = colors.textPrimary
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "Account erstellen",
                style = MaterialTheme.typography.headlineMedium,
                color = colors.textPrimary
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Dein Benutzername ist die Adresse, unter der dich Freunde finden.",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textSecondary
            )
            Spacer(Modifier.height(26.dp))

            // Placed before the mode check, so the maintenance note appears both with the form and
            // with the closed notice.
            MaintenanceNote(authConfig.maintenance)

            // In closed mode no input fields or register button are composed, so this screen
            // cannot call vm.register at all.
            if (authConfig.registration == "closed") {
                NoticeBanner("Neue Konten sind gerade nicht möglich. Frag den Admin, wann es wieder geht.")
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = onLogin) {
                    Text("Zur Anmeldung", color = colors.accent)
                }
            } else {

            // The spacer appears only when there is an error, so no empty gap is left above the
            // first field when the banner shows nothing.
            ErrorBanner(uiState.error)
            if (uiState.error != null) Spacer(Modifier.height(16.dp))

            // Input is cleaned on every keystroke: only letters, digits and underscore are kept,
            // then lowercased, e.g. "Jonas.M 1" becomes "jonasm1"; isLetterOrDigit is
            // Unicode-aware, so "Ü" stays and becomes "ü".
            SaveChatTextField(
                value = username,
                onValueChange = {
                    username = it.filter { c -> c.isLetterOrDigit() || c == '_' }.lowercase()
                    vm.clearError()
                },
                label = "Benutzername",
                placeholder = "z. B. jonas",
                leadingIcon = {
                    Icon(Icons.Filled.Person, contentDescription = null, tint = colors.textSecondary)
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
            )
            Spacer(Modifier.height(14.dp))
            SaveChatTextField(
                value = displayName,
                onValueChange = {
                    displayName = it
                    vm.clearError()
                },
                label = "Anzeigename",
                placeholder = "Wie dich andere sehen",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
            )
            Spacer(Modifier.height(14.dp))
            SaveChatTextField(
                value = email,
                onValueChange = {
                    email = it
                    vm.clearError()
                },
                label = "E-Mail",
                leadingIcon = {
                    Icon(Icons.Filled.Email, contentDescription = null, tint = colors.textSecondary)
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                )
            )
            Spacer(Modifier.height(14.dp))
            // The eight-character hint is only text; this screen neither checks the length nor
            // compares it with the repeat field, and both values go unchanged to vm.register.
            SaveChatTextField(
                value = password,
                onValueChange = {
                    password = it
                    vm.clearError()
                },
                label = "Passwort",
                supportingText = "Mindestens 8 Zeichen",
                leadingIcon = {
                    Icon(Icons.Filled.Lock, contentDescription = null, tint = colors.textSecondary)
                },
                isPassword = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                )
            )
            Spacer(Modifier.height(14.dp))
            SaveChatTextField(
                value = passwordRepeat,
                onValueChange = {
                    passwordRepeat = it
                    vm.clearError()
                },
                label = "Passwort wiederholen",
                leadingIcon = {
                    Icon(Icons.Filled.Lock, contentDescription = null, tint = colors.textSecondary)
                },
                isPassword = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                )
            )
            // The field is shown only in invite mode, but inviteCode is still passed to register
            // in every mode, holding whatever was entered before.
            if (authConfig.registration == "invite") {
                Spacer(Modifier.height(14.dp))
                SaveChatTextField(
                    value = inviteCode,
                    onValueChange = {
                        inviteCode = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' }
                        vm.clearError()
                    },
                    label = "Einladungscode",
                    placeholder = "Hast du vom Admin bekommen",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
                )
            }
            Spacer(Modifier.height(14.dp))
            // Always shown, unlike the admin invite code, and capped at 80 characters after
            // trimming; because trimming runs on every edit, a space typed at either end is
            // removed at once.
            SaveChatTextField(
                value = invitedBy,
                onValueChange = {
                    invitedBy = it.trim().take(80)
                    vm.clearError()
                },
                label = "Einladung von Freunden (optional)",
                placeholder = "z. B. K7M2-QX9P",
                supportingText = if (authConfig.registration == "invite" && authConfig.friendInvites)
                    "Code oder Link aus der Einladung – ersetzt den Einladungscode vom Admin"
                else
                    "Code oder Link aus der Einladung – ihr landet direkt bei euren Kontakten",
                leadingIcon = {
                    Icon(Icons.Filled.Person, contentDescription = null, tint = colors.textSecondary)
                },
                trailingIcon = {
                    TextButton(onClick = {
                        // Accepts a bare code or a full invite link and keeps only the part after "/i/"
                        clipboard.getText()?.text?.trim()?.takeIf { it.isNotEmpty() && it.length <= 80 }?.let {
                            // If the text has no "/i/", substringAfterLast returns it whole, so a
                            // bare code is kept as is; text ending in "/i/K7M2-QX9P" yields
                            // "K7M2-QX9P". Clipboard text longer than 80 characters is ignored
                            // rather than cut, and unlike the invite code this value is not
                            // uppercased or filtered.
                            invitedBy = it.substringAfterLast("/i/").take(80)
                            vm.clearError()
                        }
                    }) {
                        Text("Einfügen", color = colors.accent)
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            )
            Spacer(Modifier.height(18.dp))
            // The checkbox does not block the button; its value goes to vm.register like the other
            // fields.
            TermsCheckbox(
                checked = acceptedTerms,
                onCheckedChange = {
                    acceptedTerms = it
                    vm.clearError()
                }
            )
            Spacer(Modifier.height(18.dp))
            // While loading is true the button receives loading state from uiState; the arguments
            // are positional, so their order must match register's parameter order, or values
            // would land in the wrong parameters without any compile error because most are
            // strings.
            PrimaryButton(
                text = "Account erstellen",
                loading = uiState.loading,
                onClick = {
                    vm.register(
                        username,
                        displayName,
                        email,
                        password,
                        passwordRepeat,
                        inviteCode,
                        acceptedTerms,
                        invitedBy
                    )
                }
            )
            Spacer(Modifier.height(16.dp))
            // Offers a way to the login screen for users who already have an account, reusing the
            // same onLogin callback as the closed-mode link.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Schon registriert?",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary
                )
                TextButton(onClick = onLogin) {
                    Text("Anmelden", color = colors.accent)
                }
            }
            Spacer(Modifier.height(8.dp))
            LegalLinks()
            // The extra bottom space sits inside the scrolling column, so the legal links can be
            // scrolled clear of the system bar inset.
            Spacer(Modifier.height(32.dp))
            }
        }
    }
}
