/*
 * Shows a dialog where the user picks which friends may still call them. On first composition it
 * loads the allow list from the server, showing a spinner until the list arrives or an error text
 * if loading fails. Each friend row and its checkbox share one toggle. The toggle sends the
 * flipped state to the server and replaces the local set with the list the server returns, so the
 * ticks shown are the server's answer, not a local edit. Confirm and dismiss both just close the
 * dialog.
 */
package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.launch

/** Ausnahmen: welche Freunde dich trotzdem anrufen duerfen. */
@Composable
fun CallAllowDialog(onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Collected as state, so the rows recompose whenever the friends flow emits a new list.
    val friends by ServiceLocator.friends.friends.collectAsState()
    // Null means the list has not loaded yet, while a set means it has loaded, even if that set is
    // empty. The spinner branch below depends on this difference.
    var allowed by remember { mutableStateOf<Set<String>?>(null) }
    // Both the initial load and every toggle write this. The when below checks it first, so a
    // message here takes priority over every other state.
    var error by remember { mutableStateOf<String?>(null) }
    // Tied to this dialog's composition. Toggles launch through it because click handlers cannot
    // suspend.
    val scope = rememberCoroutineScope()

    // The Unit key runs the load once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            allowed = ServiceLocator.api.callAllowList().toSet()
        } catch (t: Throwable) {
            error = "Liste konnte nicht geladen werden."
        }
    }

    SaveChatDialog(
        title = "Ausnahmen",
        onDismiss = onDismiss,
        confirmLabel = "Fertig",
        onConfirm = onDismiss,
        icon = painterResource(R.drawable.ic_call),
        body = "Diese Freunde können dich trotzdem anrufen. " +
            "Alle anderen sehen keinen Anruf-Knopf.",
    ) {
        // Copied to a local val so the compiler can smart-cast it to non-null in the else branch,
        // which a delegated var does not allow.
        val set = allowed
        when {
            error != null ->
                Text(error!!, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            set == null ->
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp)
                }
            // Checked only after the allow set has loaded, so a user with no friends still sees
            // the spinner first.
            friends.isEmpty() ->
                Text("Du hast noch keine Freunde.", color = colors.textSecondary)
            else -> Column(
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                for (u in friends) {
                    // Captured when the row is composed. For an unticked friend the toggle sends
                    // true, the server returns a list containing that id, and the recomposed row
                    // then shows a tick.
                    val checked = u.id in set
                    val toggle: () -> Unit = {
                        scope.launch {
                            try {
                                allowed = ServiceLocator.api
                                    .setCallAllowed(u.id, !checked).toSet()
                            } catch (t: Throwable) {
                                error = "Nicht gespeichert – keine Verbindung."
                            }
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(onClick = toggle)
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(
                            u.displayName, null,
                            ServiceLocator.api.mediaUrl(u.avatarUrl),
                            size = 36,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            u.displayName,
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                        )
                        // Ignores the value the checkbox passes in and calls the shared toggle, so
                        // tapping the box and tapping the row do the same thing.
                        Checkbox(checked = checked, onCheckedChange = { toggle() })
                    }
                }
            }
        }
    }
}
