package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.ui.theme.SaveChatColors
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

// Closes the date picker dialog when it is dismissed.
private fun dismissDatePicker(showDatePicker: MutableState<Boolean>) {
    showDatePicker.value = false
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfirmDateButton(    datePickerState: DatePickerState,
    dateState: MutableState<LocalDate>,
    showDatePicker: MutableState<Boolean>,
) {
    val onConfirm = remember(datePickerState) {
        {
            // A null selection leaves dateState unchanged, but the dialog still closes.
            datePickerState.selectedDateMillis?.let { millis ->
                dateState.value = Instant.ofEpochMilli(millis)
                    .atZone(java.time.ZoneOffset.UTC).toLocalDate()
            }
            showDatePicker.value = false
        }
    }
    TextButton(onClick = onConfirm) { Text("OK") }
}

@Composable
private fun CancelDateButton(showDatePicker: MutableState<Boolean>) {
    val onCancel = remember { { showDatePicker.value = false } }
    TextButton(onClick = onCancel) { Text("Abbrechen") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.DatePickerContent(datePickerState: DatePickerState) { DatePicker(state = datePickerState) }

// Closes the time picker dialog when it is dismissed.
private fun dismissTimePicker(activeTimePicker: MutableState<String?>) {
    activeTimePicker.value = null
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerContent(startTimeState: TimePickerState) { TimePicker(state = startTimeState) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeConfirmButton(    startTimeState: TimePickerState,
    target: String,
    startTime: MutableState<LocalTime>,
    endTime: MutableState<LocalTime>,
    activeTimePicker: MutableState<String?>,
    c: SaveChatColors,
) {
    // Keyed on target so the callback is rebuilt when the dialog switches between start and end.
    // Otherwise a stale lambda could write to the wrong field.
    val onConfirm = remember(startTimeState, target) {
        {
            // Only hour and minute are taken, so seconds are always zero.
            val picked = LocalTime.of(startTimeState.hour, startTimeState.minute)
            // Any target other than "end", including an unexpected string, writes the start time.
            if (target == "end") endTime.value = picked else startTime.value = picked
            activeTimePicker.value = null
        }
    }
    TextButton(onClick = onConfirm) { Text("OK", color = c.accent) }
}

@Composable
private fun CancelTimeButton(activeTimePicker: MutableState<String?>, c: SaveChatColors) {
    val onCancel = remember { { activeTimePicker.value = null } }
    TextButton(onClick = onCancel) { Text("Abbrechen", color = c.textSecondary) }
}

@Composable
private fun EventDialogTitle(existing: ChatEvent?, c: SaveChatColors) {
    Text(if (existing == null) "Neuer Termin" else "Termin ändern", color = c.textPrimary)
}
