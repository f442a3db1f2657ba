package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Month abbreviations always use the German locale, whatever the device language is, to match the
 * German labels.
 */
private val DE = Locale.GERMANY

@Composable
private fun chevronBack(c: SaveChatColors) {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Voriger Monat", tint = c.textPrimary)
}

@Composable
private fun chevronFwd(c: SaveChatColors) {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Nächster Monat", tint = c.textPrimary)
}

// ── Kalenderraster ────────────────────────────────────────────────────────────────

private fun monthGridDateSelected(onSelect: (LocalDate) -> Unit, day: LocalDate) = onSelect(day)

// ── Eintrags-Zeile ────────────────────────────────────────────────────────────────

@Composable
private fun EventRow(event: ChatEvent, onClick: () -> Unit) {
    val c = SaveChatTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Datums-Kasten
        Column(
            modifier = Modifier
                .width(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(c.accent.copy(alpha = 0.12f))
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The month abbreviation is upper-cased to fit the small label style. The day number
            // below it comes from the same start date.
            Text(
                toDate(event.startsAt).format(DateTimeFormatter.ofPattern("MMM", DE)).uppercase(),
                color = c.accent,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                "${toDate(event.startsAt).dayOfMonth}",
                color = c.accent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column only the width left after the date box and the chip, so
        // long titles are cut with an ellipsis instead of pushing the chip off the row.
        Column(Modifier.weight(1f)) {
            Text(
                event.title,
                color = c.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Time and conversation title share one line, joined by a middle dot, and are cut
            // together when too long.
            Text(
                buildString {
                    append(formatEventTime(event))
                    append(" · ")
                    append(event.conversationTitle)
                },
                color = c.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        StatusChip(event.myStatus)
    }
}

@Composable
private fun StatusChip(status: String?) {
    val c = SaveChatTheme.colors
    // A null status shows no chip at all, so rows without a reply stay plain.
    if (status == null) return
    // Only "yes", "maybe" and "no" get a chip. Any other value hits the return in the else branch,
    // which leaves the whole composable and draws nothing.
    val (label, color) = when (status) {
        "yes"   -> "Dabei" to c.online
        "maybe" -> "Vielleicht" to Color(0xFFF0A024)
        "no"    -> "Abgesagt" to MaterialTheme.colorScheme.error
        else    -> return
    }
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}
