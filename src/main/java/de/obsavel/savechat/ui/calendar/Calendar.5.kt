package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Month names are always formatted in German, whatever the device locale is.
 */
private val DE = Locale.GERMANY

/**
 * Kompakte RSVP-Karte. Tippen öffnet den EventDetailDialog.
 * Lädt den Termin nach, falls er noch nicht bekannt ist.
 */
@Composable
fun EventCard(eventId: String, own: Boolean) {
    val colors = SaveChatTheme.colors
    // Observing the shared list means the card swaps from placeholder to content as soon as a
    // reload adds the event.
    val events by ServiceLocator.events.events.collectAsState()
    val event = events.firstOrNull { it.id == eventId }
    var detailOpen by remember { mutableStateOf(false) }

    // Keyed on eventId, so this runs once per id rather than on every recomposition. It only
    // reloads when the repository has no cached entry for the id.
    LaunchedEffect(eventId) {
        if (ServiceLocator.events.byId(eventId) == null) ServiceLocator.events.reload(eventId)
    }

    // The dialog is placed before the early return, so it stays open while the event is still
    // loading or after it disappears from the list.
    if (detailOpen) {
        EventDetailDialog(eventId, { detailOpen = false }, null)
    }

    // Own cards use white variants so the text stays readable on their different background.
    val fg = if (own) Color.White else colors.textPrimary
    val sub = if (own) Color.White.copy(alpha = 0.8f) else colors.textSecondary
    val cardModifier = Modifier
        .widthIn(min = 220.dp)
        .clickable { detailOpen = true }
        .padding(8.dp)

    // The placeholder uses the same modifier as the full card, so it keeps its minimum width and a
    // tap still opens the dialog.
    if (event == null) {
        Column(cardModifier) { Text("Termin wird geladen …", color = sub) }
        return
    }

    Column(cardModifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                Modifier
                    .width(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        (if (own) Color.White else colors.accent)
                            .copy(alpha = if (own) 0.2f else 0.12f),
                    )
                    .padding(vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    toDate(event.startsAt)
                        .format(DateTimeFormatter.ofPattern("MMM", DE))
                        .uppercase(),
                    color = if (own) Color.White else colors.accent,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    toDate(event.startsAt).dayOfMonth.toString(),
                    color = if (own) Color.White else colors.accent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    event.title,
                    color = fg,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    textDecoration = if (event.deleted) TextDecoration.LineThrough else null,
                )
                Text(
                    if (event.deleted) "Abgesagt" else formatEventTime(event),
                    color = sub,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The location line is skipped entirely when the location is blank.
                if (event.location.isNotBlank()) {
                    IconLine(R.drawable.ic_location, event.location, sub)
                }
            }
        }
        // A cancelled event hides the counts and RSVP buttons. Its struck-through title and
        // "Abgesagt" line show the state instead.
        if (!event.deleted) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconLine(R.drawable.ic_check, "${event.count("yes")}", sub)
                Spacer(Modifier.width(12.dp))
                IconLine(R.drawable.ic_help, "${event.count("maybe")}", sub)
                Spacer(Modifier.width(12.dp))
                IconLine(R.drawable.ic_close, "${event.count("no")}", sub)
            }
            Spacer(Modifier.height(6.dp))
            RsvpButtons(event, own)
        }
    }
}
