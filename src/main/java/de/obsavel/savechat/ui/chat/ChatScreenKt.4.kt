/*
 * Shows a reminder dialog for one chat message and sends the chosen trigger time to the API. The
 * user picks either a quick preset or a custom date and then a time. The remembered flag
 * showCustom decides which dialog is drawn: false shows the preset list, true shows the picker
 * flow, which has its own step counter. Every path ends in the local setReminder helper, which
 * converts the zoned time to epoch milliseconds, calls the API in a coroutine, reports the result
 * in a toast and closes the dialog through onDismiss.
 */
package de.obsavel.savechat.ui.chat

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

// Erinnerungs-Dialog: Quick-Optionen + manueller Datum/Zeit-Picker.
@Composable
private fun RemindDialog(msg: Message, onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    // The reminder request runs in this composition-bound scope, so the click handler itself never
    // blocks on the network call.
    val scope = rememberCoroutineScope()
    // Remembered, so once the user taps the custom row the picker flow stays on screen across
    // recompositions until the dialog is dismissed.
    var showCustom by remember { mutableStateOf(false) }
    val zone = ZoneId.systemDefault()
    // Each recomposition reads the clock again, so every preset below is computed from this
    // snapshot in the system default zone.
    val now = ZonedDateTime.now(zone)

    // Eine Funktion, die einen Zeitpunkt setzt und den Dialog schließt.
    fun setReminder(triggerAt: ZonedDateTime) {
        scope.launch {
            // runCatching turns any exception from remindMessage into a failed Result, so one of
            // the two toasts below always appears instead of the coroutine crashing.
            val result = runCatching { ServiceLocator.api.remindMessage(msg.id, triggerAt.toInstant().toEpochMilli()) }
            if (result.isSuccess) {
                Toast.makeText(context, "Erinnerung: ${triggerAt.format(java.time.format.DateTimeFormatter.ofPattern("EEE, d. MMM 'um' HH:mm", java.util.Locale.GERMANY))}", Toast.LENGTH_SHORT).show()
            }
            if (result.isFailure) {
                Toast.makeText(context, "Erinnerung nicht gespeichert", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs as soon as the coroutine is launched, without waiting for the API result, so the
        // dialog closes before either toast appears.
        onDismiss()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    if (showCustom) {
        // DateTimePicker — erst Datum, dann Zeit.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
        val timePickerState = rememberTimePickerState(
            initialHour = (now.hour + 1) % 24,
            initialMinute = 0,
            is24Hour = true,
        )
        // Picker stage: 0 shows the date dialog and 1 shows the time dialog; the value is only
        // held while the custom branch stays in composition.
        var step by remember { mutableIntStateOf(0) }

        if (step == 0) {
            DatePickerDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = { step = 1 }) { Text("Weiter") }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
            ) { DatePicker(state = datePickerState) }
            // The early return keeps the quick-options dialog below from also being drawn while a
            // picker is open.
            return
        } else {
            AlertDialog(
                onDismissRequest = onDismiss,
                containerColor = colors.surfaceElevated,
                text = { TimePicker(state = timePickerState) },
                confirmButton = {
                    TextButton(onClick = {
                        val ms = datePickerState.selectedDateMillis ?: return@TextButton
                        val date = java.time.Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
                        val triggerAt = date.atTime(timePickerState.hour, timePickerState.minute).atZone(zone)
                        setReminder(triggerAt)
                    }) { Text("Setzen", color = colors.textPrimary) }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen", color = colors.textMuted) } },
            )
            // Same early return as above, so only the time picker is shown at this stage.
            return
        }
    }

    // Heute Abend nur anbieten, wenn 19:00 noch mehr als 10 Minuten entfernt ist.
    val evening = now.withHour(19).withMinute(0).withSecond(0).takeIf { it.isAfter(now.plusMinutes(10)) }
    // This is always the next calendar day at 09:00, whatever the current time is.
    val tomorrowMorning = now.plusDays(1).withHour(9).withMinute(0).withSecond(0)

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surfaceElevated,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen", style = MaterialTheme.typography.labelMedium, color = colors.textMuted)
            }
        },
        title = {
            Column {
                Text(
                    "Erinnerung",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                )
                Text("Auf dem Handy als Erinnerung speichern", style = MaterialTheme.typography.labelSmall, color = colors.textTertiary)
            }
        },
        text = {
            val quickOptions = buildList<Pair<String, ZonedDateTime>> {
                add("In 1 Stunde" to now.plusHours(1))
                // Only the evening preset is optional, so the list holds two or three entries.
                if (evening != null) add("Heute Abend · 19:00" to evening)
                add("Morgen · 09:00" to tomorrowMorning)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for ((label, ts) in quickOptions) {
                    // The day text is taken from the label's prefix; "In 1 Stunde" matches neither
                    // prefix, so its row reads " · 15:30" when now is 14:30.
                    val day = if (label.startsWith("Heute")) "Heute" else if (label.startsWith("Morgen")) "Morgen" else ""
                    val time = ts.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { setReminder(ts) }.padding(vertical = 10.dp, horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("$day · $time", style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                            Text(label, style = MaterialTheme.typography.labelSmall, color = colors.textMuted)
                        }
                        Icon(
                            imageVector = Icons.Filled.ChevronRight,
                            contentDescription = null,
                            tint = colors.textMuted,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { showCustom = true }.padding(vertical = 10.dp, horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Eigene Zeit …", style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                        Text("Datum und Uhrzeit wählen", style = MaterialTheme.typography.labelSmall, color = colors.textMuted)
                    }
                    Icon(
                        imageVector = Icons.Filled.CalendarToday,
                        contentDescription = null,
                        tint = colors.textMuted,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        },
    )
}
