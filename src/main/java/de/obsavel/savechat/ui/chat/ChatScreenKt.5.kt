/*
 * Builds the parts of a reminder dialog: a title, a column of preset options, cancel buttons, and
 * the confirm handling for a custom date and time picker. Each preset computes a ZonedDateTime
 * from the now, tonight or tomorrowMorning values it is given and passes it to remindDialogSet
 * with the scope, dismiss callback, message and context. The last option sets showPicker to true
 * instead, and remindDialogPickedConfirm is the confirm path once a date and time are chosen. A
 * separate extension styles every case-insensitive match of a search query in an AnnotatedString.
 */
package de.obsavel.savechat.ui.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.theme.SaveChatColors
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// The reminder dialog's buttons and options, the date and time pick handling,
// and the helper that highlights a search query.
// Members used here but declared elsewhere in this file:
// private fun remindDialogSetFlag(state: MutableState<Boolean>, z: Boolean)
// private fun remindDialogSet(scope: CoroutineScope, function: () -> Unit, message: Message, context: Context, time: ZonedDateTime)

// Confirm action of the date and time picker.
@OptIn(ExperimentalMaterial3Api::class)
private fun remindDialogPickedConfirm(
    dateState: DatePickerState,
    timeState: TimePickerState,
    zone: ZoneId,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    message: Message,
    context: Context
) {
    // The picked day is read in UTC, then combined with the picked time in the given zone
    val time = Instant.ofEpochMilli(dateState.selectedDateMillis ?: System.currentTimeMillis())
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .atTime(timeState.hour, timeState.minute)
        .atZone(zone)
    // If no day is selected, the current moment is used instead. The reminder then falls on
    // today's UTC date at the picked hour and minute.
    remindDialogSet(scope, onDismiss, message, context, time)
}

/**
 * This label sits in a RowScope, so it is meant as the content of a button row.
 */
@Composable
private fun RowScope.RemindDialogOkLabel(colors: SaveChatColors) {
    Text("OK", color = colors.accent)
}

/**
 * Cancel button for the picker view. It only calls onDismiss and sets no reminder.
 */
@Composable
private fun RemindDialogPickerDismissButton(onDismiss: () -> Unit, colors: SaveChatColors) {
    TextButton(onClick = onDismiss) {
        Text("Abbrechen", color = colors.textSecondary)
    }
}

@Composable
private fun RemindDialogTitle(colors: SaveChatColors) {
    Text("Erinnere mich \u2026", color = colors.textPrimary)
}

/**
 * tomorrowMorning must be non-null whenever this is shown, because its option always unwraps it
 * with !!. A null tonight only hides the evening option.
 */
@Composable
private fun RemindDialogOptions(
    scope: CoroutineScope,
    message: Message,
    context: Context,
    onDismiss: () -> Unit,
    now: ZonedDateTime,
    tonight: ZonedDateTime?,
    tomorrowMorning: ZonedDateTime?,
    colors: SaveChatColors,
    showPicker: MutableState<Boolean>
) {
    Column {
        // This local composable gives every option the same style, and the full-width row is the
        // click target.
        @Composable
        fun Option(label: String, onClick: () -> Unit) {
            Text(
                label,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(vertical = 12.dp),
                color = colors.textPrimary
            )
        }

        // Each handler is remembered and rebuilt only when its captured inputs change. The offset
        // counts from the passed now, not from the click time, so a now of 14:05 gives 15:05.
        Option(
            "in 1 Stunde",
            remember(scope, message, context, onDismiss, now) {
                { remindDialogSet(scope, onDismiss, message, context, now.plusHours(1)) }
            }
        )
        // Only offered while this evening is still ahead
        if (tonight != null) {
            Option(
                "heute Abend (19:00)",
                remember(scope, message, context, onDismiss, tonight) {
                    { remindDialogSet(scope, onDismiss, message, context, tonight) }
                }
            )
        }
        // If this is clicked while tomorrowMorning is null, !! throws a NullPointerException.
        Option(
            "morgen fr\u00fch (9:00)",
            remember(scope, message, context, onDismiss, tomorrowMorning) {
                { remindDialogSet(scope, onDismiss, message, context, tomorrowMorning!!) }
            }
        )
        // plusWeeks keeps the same wall-clock time seven days later in the zone of now.
        Option(
            "in einer Woche",
            remember(scope, message, context, onDismiss, now) {
                { remindDialogSet(scope, onDismiss, message, context, now.plusWeeks(1)) }
            }
        )
        // This handler is remembered with no keys, so it keeps the first showPicker state it
        // captured. It sets no reminder and does not dismiss.
        Option(
            "Datum und Uhrzeit w\u00e4hlen \u2026",
            remember { { remindDialogSetFlag(showPicker, true) } }
        )
    }
}

@Composable
private fun RemindDialogDismissButton(onDismiss: () -> Unit, colors: SaveChatColors) {
    TextButton(onClick = onDismiss) {
        Text("Abbrechen", color = colors.textSecondary)
    }
}

// Marks every case-insensitive occurrence of the query.
private fun AnnotatedString.withHighlight(query: String?): AnnotatedString {
    // A null, empty or whitespace-only query returns the receiver unchanged.
    if (query.isNullOrBlank()) return this
    // Both strings are lowercased with Locale.ROOT, so matching does not depend on the device
    // locale. Indexes found in lowerText are used as offsets into the original text.
    val lowerText = text.lowercase(Locale.ROOT)
    val lowerQuery = query.lowercase(Locale.ROOT)
    var index = lowerText.indexOf(lowerQuery)
    if (index < 0) return this
    // Building from this keeps the existing spans, and the highlights are layered on top of them.
    val builder = AnnotatedString.Builder(this)
    while (index >= 0) {
        val background = Color(0xFFFFC53D).copy(alpha = 0.55f)
        val foreground = Color(0xFF111111)
        builder.addStyle(
            SpanStyle(color = foreground, background = background),
            index,
            index + lowerQuery.length
        )
        // The search resumes after the end of each match, so matches never overlap. For example,
        // "aaa" with the query "aa" highlights only 0 to 2.
        index = lowerText.indexOf(lowerQuery, index + lowerQuery.length)
    }
    return builder.toAnnotatedString()
}
