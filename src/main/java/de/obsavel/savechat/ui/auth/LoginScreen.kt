/*
 * Builds the email-and-password sign-in screen and its password-reset dialog on top of one
 * AuthViewModel. The screen keeps the typed email and password locally and sends them to vm.login,
 * then follows vm.state: loading drives the button, error feeds the banner, and a true success
 * calls onLoggedIn. The reset dialog shares the same model, so both read and clear the same error.
 * The dialog can be opened only while resetAvailable is true, and it runs in two phases: first it
 * requests a code for an address, then it submits the code and a new password.
 */
package de.obsavel.savechat.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.MaintenanceNote
import de.obsavel.savechat.ui.components.PrimaryButton
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.launch

/**
 * Navigation stays with the caller: going back, switching to registration and a successful login
 * are only reported through the three callbacks.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onRegister: () -> Unit,
    onLoggedIn: () -> Unit,
    vm: AuthViewModel = viewModel(),
) {
    val colors = SaveChatTheme.colors
    val state by vm.state.collectAsState()

    // rememberSaveable keeps both inputs across configuration changes such as rotation; they start
    // empty.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // Keyed on success, the effect reruns only when the flag changes, so onLoggedIn fires once per
    // switch to true, and also right on entry if the state already holds success.
    LaunchedEffect(state.success) { if (state.success) onLoggedIn() }

    val resetAvailable by vm.resetAvailable.collectAsState()
    // Plain remember, unlike the fields above, so an open reset dialog is not restored after the
    // activity is recreated.
    var showForgotPassword by remember { mutableStateOf(false) }
    if (showForgotPassword) {
        // The dialog reads the same vm.state as the banner; clearing the error on dismiss keeps a
        // reset error from reappearing in the login banner.
        ForgotPasswordDialog(model = vm, initialEmail = email, onDismiss = { showForgotPassword = false; vm.clearError() })
    }

    ScreenBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = colors.textPrimary)
            }
            Spacer(Modifier.height(20.dp))
            Text("Willkommen zurück", color = colors.textPrimary, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text("Melde dich an, um weiterzuchatten.", color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(28.dp))

            // Reads the current maintenance value from the config flow on each composition and
            // hands it to the note.
            MaintenanceNote(vm.config.collectAsState().value.maintenance)
            ErrorBanner(state.error)
            // The gap below the banner is added only when there is an error, so no empty space
            // appears without one.
            if (state.error != null) Spacer(Modifier.height(16.dp))

            // Each keystroke in either field clears the model's error, so a failed-login message
            // disappears as soon as the user edits.
            SaveChatTextField(
                value = email,
                onValueChange = { email = it; vm.clearError() },
                label = "E-Mail",
                placeholder = "du@beispiel.de",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null, tint = colors.textSecondary) },
            )
            Spacer(Modifier.height(14.dp))
            SaveChatTextField(
                value = password,
                onValueChange = { password = it; vm.clearError() },
                label = "Passwort",
                isPassword = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null, tint = colors.textSecondary) },
            )
            // Tapping the link clears the error first, which stops a stale login error from
            // showing at the top of the dialog.
            if (resetAvailable) {
                TextButton(
                    onClick = { vm.clearError(); showForgotPassword = true },
                    modifier = Modifier.align(Alignment.End),
                ) { Text("Passwort vergessen?", color = colors.accent) }
            } else {
                // Kein "Passwort vergessen"-Link, solange kein Reset möglich ist; der Platz bleibt frei.
                Spacer(Modifier.height(28.dp))
            }
            // Sends the current field values; the button reflects state.loading, and the outcome
            // comes back through state.success or state.error.
            PrimaryButton(
                text = "Anmelden",
                onClick = { vm.login(email, password) },
                loading = state.loading,
            )

            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text("Noch kein Account?", color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = onRegister) {
                    Text("Registrieren", color = colors.accent)
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

// Passwort-Reset per Einmalcode: erst Code anfordern, dann neues Passwort setzen, alles in einem Dialog.
@Composable
private fun ForgotPasswordDialog(model: AuthViewModel, initialEmail: String, onDismiss: () -> Unit) {
    // All reset inputs live in plain remember state, so they start over each time the dialog
    // enters composition, and initialEmail seeds the address only at that moment.
    val colors = SaveChatTheme.colors
    val state by model.state.collectAsState()
    // The request coroutine is tied to the dialog; dismissing it mid-request cancels the call
    // before isSending or codeRequested change.
    val scope = rememberCoroutineScope()

    var email by remember { mutableStateOf(initialEmail) }
    // Switches the body and buttons between phase one (address entry) and phase two (code and new
    // password).
    var codeRequested by remember { mutableStateOf(false) }
    var isSending by remember { mutableStateOf(false) }
    // When non-null, it is shown instead of the model's state.error at the top of the dialog body.
    var error by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (!codeRequested) {
                // isSending is set before launching, so the button is disabled at once and
                // repeated taps cannot start a second request.
                TextButton(
                    onClick = {
                        isSending = true
                        scope.launch {
                            model.clearError()
                            // requestPasswordReset suspends and returns whether the request went
                            // through; only true moves the dialog on to phase two.
                            val ok = model.requestPasswordReset(email)
                            isSending = false
                            // On failure the local error is cleared, so the text area falls back
                            // to showing the model's state.error.
                            if (ok) codeRequested = true else error = null
                        }
                    },
                    enabled = !isSending,
                ) { Text(if (isSending) "Sende …" else "Code senden", color = colors.accent) }
            } else {
                // resetPassword is called without suspending; progress and failure come back
                // through state.loading and state.error, which also disable and relabel this
                // button.
                TextButton(
                    onClick = { model.resetPassword(email, code, newPassword, repeatPassword) },
                    enabled = !state.loading,
                ) { Text(if (state.loading) "Prüfe …" else "Passwort setzen", color = colors.accent) }
            }
        },
        dismissButton = {
            if (codeRequested) {
                // Returns to phase one and drops the typed code, keeping the address and both
                // passwords for a fresh request.
                TextButton(onClick = { codeRequested = false; code = "" }) { Text("Neuer Code", color = colors.textSecondary) }
            } else {
                TextButton(onClick = onDismiss) { Text("Abbrechen", color = colors.textSecondary) }
            }
        },
        title = { Text("Passwort zurücksetzen", color = colors.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                (error ?: state.error)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                if (!codeRequested) {
                    Text(
                        "Gib die E-Mail-Adresse deines Kontos ein. Du bekommst einen Code, mit dem du ein neues Passwort festlegen kannst.",
                        color = colors.textSecondary, style = MaterialTheme.typography.bodySmall,
                    )
                    // Editing the address clears the local error; the code is requested for
                    // whatever the field holds when the button is tapped.
                    SaveChatTextField(
                        value = email,
                        onValueChange = { email = it; error = null },
                        label = "E-Mail",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    )
                } else {
                    // The entered address is interpolated into the message, so the user sees which
                    // account the code was requested for.
                    Text(
                        "Falls es ein Konto mit ${email} gibt, ist jetzt ein 6-stelliger Code unterwegs (auch im Spam-Ordner nachsehen). Er gilt 15 Minuten.",
                        color = colors.textSecondary, style = MaterialTheme.typography.bodySmall,
                    )
                    // Only digits are kept, and at most six of them, so pasting "12a34567" leaves
                    // "123456"; each edit also clears the model's error.
                    SaveChatTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6); model.clearError() },
                        label = "Code",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Next),
                    )
                    // Both passwords go to resetPassword exactly as typed; the dialog itself does
                    // not compare them or check their length.
                    SaveChatTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it; model.clearError() },
                        label = "Neues Passwort",
                        isPassword = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                    )
                    SaveChatTextField(
                        value = repeatPassword,
                        onValueChange = { repeatPassword = it; model.clearError() },
                        label = "Wiederholen",
                        isPassword = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    )
                }
            }
        },
        containerColor = colors.surfaceElevated,
    )
}
