package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ConnectedDevice
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Lists the devices signed in to this account and lets any other device be
 * signed out remotely, showing when each device was last active.
 */
@Composable
internal fun ConnectedDevicesDialog(onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    // Remembered so the formatter is built once rather than on every recomposition; it renders a
    // medium date with a short time.
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }

    // Null means no list has loaded yet, which is distinct from an empty list; after a failed
    // first load it stays null and the dialog shows only the error.
    var devices by remember { mutableStateOf<List<ConnectedDevice>?>(null) }
    var revokeCandidate by remember { mutableStateOf<ConnectedDevice?>(null) }
    // Starts true so the spinner shows and every button is disabled before the initial load
    // launched below has run.
    var actionInFlight by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs a request that yields the new device list and updates busy/error state around it.
    suspend fun update(block: suspend () -> List<ConnectedDevice>) {
        // Marks the dialog busy and clears the old error, so each request shows only its own
        // outcome.
        actionInFlight = true
        error = null
        try {
            // On success the returned list replaces the whole list; on failure the previous list
            // stays on screen.
            devices = block()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine, for example when the dialog
            // leaves composition, ends quietly instead of showing the generic error.
            throw exception
        } catch (exception: Exception) {
            // A server-provided message from ApiException wins; any other exception, or an
            // ApiException with a null serverMessage, falls back to the fixed German text.
            error = (exception as? ApiException)?.serverMessage
                ?: "Die Geräte konnten nicht aktualisiert werden."
        } finally {
            // Cleared in finally so the confirmation closes and the buttons re-enable whether the
            // revoke succeeded or failed.
            revokeCandidate = null
            actionInFlight = false
        }
    }

    // Keyed on Unit, so the initial load runs once each time the dialog enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { update { ServiceLocator.api.connectedDevices() } }

    // Back presses and outside taps are ignored while a request runs, as are the buttons disabled
    // below.
    AlertDialog(
        onDismissRequest = { if (!actionInFlight) onDismiss() },
        title = { Text("Verbundene Geräte") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                // The spinner only covers the first load; later refreshes keep the current rows
                // visible.
                if (actionInFlight && devices == null) {
                    CircularProgressIndicator()
                }

                // The height cap with its own scroll state keeps a long device list scrolling
                // inside the dialog instead of stretching it.
                Column(modifier = Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState())) {
                    (devices.orEmpty()).forEachIndexed { index, device ->
                        if (index > 0) {
                            // Drawn only before rows after the first, so dividers sit between
                            // entries and never above the first one.
                            HorizontalDivider(color = colors.outline)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Weight 1 gives the text column the remaining width, pushing the
                            // sign-out button to the row's end.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    device.name,
                                    color = colors.textPrimary,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                if (device.current) {
                                    Text(
                                        "Dieses Gerät",
                                        color = colors.accent,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                                Text(
                                    "Zuletzt aktiv · ${dateFormat.format(Date(device.lastSeenAt))}",
                                    color = colors.textSecondary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The current device gets no sign-out button, so it cannot be revoked
                            // from this list.
                            if (!device.current) {
                                TextButton(
                                    enabled = !actionInFlight,
                                    onClick = { revokeCandidate = device },
                                ) { Text("Abmelden") }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !actionInFlight, onClick = onDismiss) { Text("Schließen") }
        },
        dismissButton = {
            TextButton(
                enabled = !actionInFlight,
                onClick = { scope.launch { update { ServiceLocator.api.connectedDevices() } } },
            ) { Text("Aktualisieren") }
        },
        containerColor = colors.surfaceElevated,
    )

    // A non-null candidate opens the confirmation; it closes only when not busy, since update
    // clears it in finally.
    revokeCandidate?.let { device ->
        SaveChatDialog(
            title = "Gerät abmelden?",
            confirmText = "Abmelden",
            onDismiss = { if (!actionInFlight) revokeCandidate = null },
            onConfirm = {
                if (!actionInFlight) {
                    // The guard stops repeated taps from launching a second revoke, and
                    // revokeDevice's returned list replaces the shown devices.
                    scope.launch { update { ServiceLocator.api.revokeDevice(device.id) } }
                }
            },
            message = "„${device.name}“ muss sich danach neu bei SentChat anmelden.",
            busy = actionInFlight,
            destructive = true,
            dismissText = "Abbrechen",
        )
    }
}
