/*
 * Shows a password-change dialog that takes the current or temporary password plus a new one
 * entered twice, checks the new one locally, then calls the auth service. On success it
 * disconnects the socket, calls the connection keeper and push-token registration, and closes; on
 * failure it shows the server's message or a fallback text. In mandatory mode every way of
 * dismissing is replaced by a no-op or hidden, so only a successful change closes the dialog.
 * Field values are held with remember, so they survive recomposition but reset when the dialog
 * leaves composition.
 */
package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ConnectionKeeper
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.push.PushTokens
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SaveChatTextField
import kotlinx.coroutines.launch

/**
 * Passwort ändern. Verlangt das bisherige Passwort; danach sind alle anderen
 * Geräte abgemeldet, unser eigenes Gerät bleibt eingeloggt.
 *
 * [mandatory]: Das Passwort wurde zurückgesetzt -- statt des bisherigen wird das vorläufige
 * Passwort eingegeben. Der Dialog lässt sich dann nicht übergehen.
 */
@Composable
fun ChangePasswordDialog(mandatory: Boolean, onDismiss: () -> Unit) {
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null means no message; every field edit sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun submit() {
        // Length is checked before equality, so new "abc" with repeat "abd" reports the length
        // rule. The old password is never validated here; the dialog only enables confirm once all
        // three fields are non-empty.
        error = when {
            new.length < 8 ->
                "Das neue Passwort braucht mindestens 8 Zeichen."

            new != repeat ->
                "Die beiden neuen Passwörter stimmen nicht überein."

            else -> null
        }
        // Returning before busy is set means a failed check sends no request.
        if (error != null) return

        // While busy is true it is passed to the dialog; it is reset after either outcome.
        busy = true
        scope.launch {
            // Any exception from the call becomes a failure result instead of escaping the
            // coroutine.
            val result = runCatching {
                ServiceLocator.auth.changePassword(old, new)
            }
            result.onSuccess {
                // Socket neu verbinden und Push-Token erneut registrieren
                ServiceLocator.socket.disconnect()
                ConnectionKeeper.onForeground()
                PushTokens.register()
                // Runs only after success, which in mandatory mode is the only exit from the
                // dialog.
                onDismiss()
            }
            result.onFailure {
                // Non-API errors, and API errors whose serverMessage is null, both fall back to
                // the unreachable text.
                error = (it as? ApiException)?.serverMessage
                    ?: "Server nicht erreichbar."
            }
            // Also runs after onDismiss on the success path.
            busy = false
        }
    }

    // In mandatory mode onDismiss becomes an empty lambda, so requests to close the dialog do
    // nothing.
    SaveChatDialog(
        title = if (mandatory) "Neues Passwort festlegen" else "Passwort ändern",
        onDismiss = if (mandatory) ({ }) else onDismiss,
        confirmText = "Speichern",
        onConfirm = ::submit,
        enabled = old.isNotEmpty() &&
            new.isNotEmpty() &&
            repeat.isNotEmpty(),
        busy = busy,
        dismissText = "Abbrechen".takeIf { !mandatory },
        onDismissAction = onDismiss.takeIf { !mandatory },
        showDismiss = !mandatory,
        icon = Icons.Filled.Lock,
        text = if (mandatory) {
            "Dein Passwort wurde zurückgesetzt. " +
                "Gib das vorläufige Passwort ein und wähle ein eigenes."
        } else {
            "Danach sind alle anderen Geräte abgemeldet."
        },
    ) {
        SaveChatTextField(
            value = old,
            onValueChange = { old = it; error = null },
            label = if (mandatory) {
                "Vorläufiges Passwort"
            } else {
                "Bisheriges Passwort"
            },
            password = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Spacer(Modifier.height(10.dp))
        SaveChatTextField(
            value = new,
            onValueChange = { new = it; error = null },
            label = "Neues Passwort",
            password = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Spacer(Modifier.height(10.dp))
        SaveChatTextField(
            value = repeat,
            onValueChange = { repeat = it; error = null },
            label = "Neues Passwort wiederholen",
            password = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // The message and its spacer appear below the fields only while an error is set.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
