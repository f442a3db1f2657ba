package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.launch

@Composable
private fun RsvpButtons(event: ChatEvent, onDark: Boolean) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    // Eine Zeile mit drei RSVP-Buttons; der eigene Status ist hervorgehoben.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The keys are compared with myStatus and passed to rsvp; only the labels are shown.
        listOf("yes" to "Dabei", "maybe" to "Vielleicht", "no" to "Nein").forEach { (key, label) ->
            val selected = event.myStatus == key
            Text(
                label,
                color = when {
                    // Selected text is always white, matching the accent or light background
                    // behind it.
                    selected -> Color.White
                    onDark -> Color.White
                    else -> colors.textPrimary
                },
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        when {
                            // A selected button on a dark background gets 0.35 white alpha so it
                            // stands out from the unselected 0.12.
                            selected && onDark -> Color.White.copy(alpha = 0.35f)
                            selected -> colors.accent
                            onDark -> Color.White.copy(alpha = 0.12f)
                            else -> colors.surfaceElevated
                        }
                    )
                    .clickable { scope.launch { ServiceLocator.events.rsvp(event, key) } }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * Detailansicht eines Events. Der Ersteller und die Admins des zugehörigen Chats
 * dürfen das Event bearbeiten.
 */
@Composable
fun EventDetailDialog(
    eventId: String,
    onDismiss: () -> Unit,
    onOpenChat: ((conversationId: String) -> Unit)?,
) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    val events by ServiceLocator.events.events.collectAsState()
    // Null when the list lacks this id, for example before reload finishes or after deletion; the
    // title then falls back to "Termin".
    val event = events.firstOrNull { it.id == eventId }
    // Kept as State rather than a value because dialogContent receives it as is.
    val myId = ServiceLocator.chats.myId.collectAsState()

    val conversation = ServiceLocator.chats.conversations.collectAsState().value
        .firstOrNull { it.id == event?.conversationId }
    // False while the event is not in the list; with no matching conversation only the creator
    // counts as admin.
    val isAdmin = event != null &&
        (event.createdBy == myId.value || conversation?.amAdmin == true)
    val showEditor = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf<String?>(null) }

    // Das Event beim Öffnen neu laden, damit spätere Änderungen sichtbar sind.
    LaunchedEffect(eventId) { ServiceLocator.events.reload(eventId) }

    // Der Editor erscheint nur, solange das Event noch existiert.
    if (showEditor.value && event != null) {
        EventEditorDialog(
            event.conversationId,
            event,
            toDate(event.startsAt),
            { showEditor.value = false },
        )
        // Returning here shows the editor instead of the detail dialog, never both; closing the
        // editor clears showEditor and the detail dialog comes back.
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { dialogButtons(onDismiss, colors) },
        dismissButton = { dialogText(onOpenChat, event, colors) },
        title = {
            Text(event?.title ?: "Termin", color = colors.textPrimary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
        },
        text = { dialogContent(event, colors, isAdmin, draft, myId, scope, showEditor) },
        containerColor = colors.surfaceElevated,
    )
}
