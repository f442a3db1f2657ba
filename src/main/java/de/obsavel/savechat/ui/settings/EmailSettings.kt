/*
 * Shows a dialog for changing or removing the account's e-mail address. On first composition it
 * loads the current address and whether the server can verify, then prefills the input. Confirm
 * works as a small state machine: if the server can verify and the address changes, it first
 * requests a code, then saves with the password and that code. After a successful save the button
 * only closes the dialog. All network calls run in the composable's coroutine scope and share the
 * busy and error state.
 */
package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.MyEmail
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.theme.SaveChatTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * E-Mail-Adresse ändern — nur mit dem aktuellen Passwort (und wenn der Server
 * prüfen kann und die Adresse wechselt, mit dem 6-stelligen Code aus der Mail).
 */
@Composable
fun EmailSettingsDialog(onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<MyEmail?>(null) }
    var emailInput by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSentTo by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this loads once when the dialog enters composition; on failure info stays
    // null, which keeps the subtitle on the loading text and the confirm button disabled.
    LaunchedEffect(Unit) {
        runCatching { ServiceLocator.api.myEmail() }
            .onSuccess { info = it; emailInput = it.email.orEmpty() }
            .onFailure { error = "Server nicht erreichbar." }
    }

    val current = info?.email
    val typed = emailInput.trim().lowercase()
    // Ein Code ist nötig, wenn der Server prüfen kann und die Adresse wechselt.
    val needsCode = info?.canVerify == true && typed.isNotEmpty() && typed != current

    // Falls back to the generic text when the error is not an ApiException or carries no server
    // message.
    fun fail(e: Throwable) {
        error = (e as? ApiException)?.serverMessage ?: "Server nicht erreichbar."
    }

    // The code is sent only when non-blank, otherwise null. On success, clearing codeSentTo, code
    // and password resets the verification flow, and a non-null done switches the dialog to its
    // result view.
    fun save(target: String) {
        busy = true; error = null
        scope.launch {
            runCatching {
                ServiceLocator.api.changeEmail(
                    target, password, code.ifBlank { null },
                )
            }.onSuccess {
                info = it
                codeSentTo = null; code = ""; password = ""
                done = if (it.email == null) {
                    "E-Mail entfernt. Anmelden geht weiter mit deinem Benutzernamen."
                } else {
                    "Gespeichert: ${it.email}"
                }
            }.onFailure(::fail)
            // Runs after either outcome because runCatching catches the failure, so the loading
            // state is reset even when the call throws.
            busy = false
        }
    }

    // Confirm is enabled after success, or once info is loaded, a password is given and a
    // non-empty address different from the current one is typed. In the code case it also needs
    // either no code yet for this address (to send one) or exactly six digits, e.g. five digits
    // keeps Speichern disabled and the sixth enables it.
    SaveChatDialog(
        title = "E-Mail-Adresse",
        onDismiss = onDismiss,
        confirmText = when {
            done != null -> "Fertig"
            // Uses the same condition as onConfirm, so the label always matches the action taken.
            needsCode && codeSentTo != typed -> "Code senden"
            else -> "Speichern"
        },
        onConfirm = {
            when {
                done != null -> onDismiss()
                // codeSentTo stores the normalized address. Editing the address afterwards makes
                // it differ from typed again, which returns to "Code senden" and hides the code
                // field.
                needsCode && codeSentTo != typed -> {
                    busy = true; error = null
                    scope.launch {
                        runCatching { ServiceLocator.api.emailCode(typed) }
                            .onSuccess { codeSentTo = typed }
                            .onFailure(::fail)
                        busy = false
                    }
                }
                else -> save(typed)
            }
        },
        leadingIcon = painterResource(R.drawable.ic_mail_at),
        subtitle = when {
            info == null -> "Lädt …"
            current == null ->
                "Dein Konto hat keine E-Mail. " +
                        "Mit Adresse kannst du dein Passwort zurücksetzen."
            else -> "Aktuell: $current"
        },
        confirmEnabled = done != null ||
                (info != null &&
                        password.isNotEmpty() &&
                        typed.isNotEmpty() &&
                        typed != current &&
                        (!needsCode || codeSentTo != typed || code.length == 6)),
        isLoading = busy,
        dismissText = if (done == null) "Abbrechen" else null,
        onDismissAction = if (done == null) onDismiss else null,
    ) {
        // After success only the message is shown; the early return skips the input fields, and
        // dismissText is null, so there is no cancel button.
        if (done != null) {
            Text(done!!, color = colors.textPrimary)
            return@SaveChatDialog
        }

        SaveChatTextField(
            value = emailInput,
            onValueChange = { emailInput = it; error = null },
            placeholder = if (current == null) "Neue E-Mail-Adresse"
            else "E-Mail-Adresse",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(10.dp))
        SaveChatTextField(
            value = password,
            onValueChange = { password = it; error = null },
            placeholder = "Dein Passwort",
            isPassword = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (codeSentTo != null && codeSentTo == typed) {
            Spacer(Modifier.height(10.dp))
            // Keeps only digits and caps the length at six, e.g. pasting "12-34 567" yields
            // "123456".
            SaveChatTextField(
                value = code,
                onValueChange = { v -> code = v.filter { it.isDigit() }.take(6); error = null },
                placeholder = "Code aus der Mail an $codeSentTo",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        if (current != null) {
            // Leere Zieladresse bedeutet "entfernen".
            Spacer(Modifier.height(6.dp))
            // Removal bypasses confirmEnabled and needs only a password and no running call. A
            // successful response with a null email selects the username message in save.
            TextButton(onClick = { save("") }, enabled = password.isNotEmpty() && !busy) {
                Text("E-Mail entfernen")
            }
            if (password.isEmpty()) {
                Text("Zum Entfernen erst dein Passwort eingeben.",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
