package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.theme.SaveChatColors

@Composable
private fun EventDetailContent(
    event: ChatEvent?,
    colors: SaveChatColors,
    canManage: Boolean,
    rsvpPending: MutableState<String?>,
    currentUserIdState: State<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    deletePending: MutableState<Boolean>
) {
    // A null event means details are still loading: show a spinner and return, so nothing below
    // reads the event.
    if (event == null) {
        CircularProgressIndicator(color = colors.accent)
        return
    }
    // Capped at 460dp and scrollable, so a long description or RSVP list scrolls instead of
    // growing past that height.
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A cancelled event still shows its details; only RSVP buttons and manage actions are
        // hidden for it.
        if (event.deleted) {
            Text("Dieser Termin wurde abgesagt.", color = MaterialTheme.colorScheme.error)
        }
        IconLine(R.drawable.ic_schedule, formatEventTime(event), colors.textPrimary)
        // isNotBlank also hides a location that is only whitespace.
        if (event.location.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.LocationOn, null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.textSecondary
                )
                Spacer(Modifier.width(4.dp))
                Text(event.location, color = colors.textPrimary)
            }
        }
        IconLine(R.drawable.ic_chat, event.conversationTitle, colors.textSecondary)
        if (event.description.isNotBlank()) {
            Text(event.description, color = colors.textPrimary)
        }
        // A non-null value is shown as an error line; null shows nothing.
        rsvpPending.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // RSVP-Buttons
        if (!event.deleted) {
            Spacer(Modifier.height(4.dp))
            RsvpButtons(event, false)
        }
        // Listen je Status
        listOf("yes" to "Dabei", "maybe" to "Vielleicht", "no" to "Abgesagt").forEach { (status, label) ->
            val names = event.rsvps.filter { it.status == status }
            // Groups appear in the fixed order yes, maybe, no, and an empty group gets no header.
            // An RSVP with any other status is never listed. The header carries the count, e.g.
            // "Dabei (3)".
            if (names.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "$label (${names.size})", color = colors.accent,
                    style = MaterialTheme.typography.labelLarge
                )
                names.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                        Avatar(
                            name = r.user.displayName,
                            photoUrl = ServiceLocator.api.mediaUrl(r.user.avatarUrl),
                            sizeDp = 26
                        )
                        Spacer(Modifier.width(8.dp))
                        // Matched by user id, not by name, so only the current user's own entry
                        // reads "Du".
                        Text(
                            if (r.user.id == currentUserIdState.value) "Du" else r.user.displayName,
                            color = colors.textPrimary
                        )
                    }
                }
            }
        }
        // Manage actions need both canManage and an event that is not cancelled.
        if (canManage && !event.deleted) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { clearErrorMessage(deletePending) }) {
                    rsvpButtonLabel(colors, this)
                }
                TextButton(onClick = { submitRsvp(scope, event, rsvpPending) }) { Text("Termin absagen") }
            }
        }
    }
}
