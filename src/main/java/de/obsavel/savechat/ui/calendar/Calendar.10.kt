package de.obsavel.savechat.ui.calendar

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

/** Add or edit an event. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventEditorDialog(
    conversationId: String?,
    existing: ChatEvent?,
    initialDate: LocalDate,
    onDismiss: () -> Unit
) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    val conversations = ServiceLocator.chats.conversations.collectAsState()

    // Computed once, from the conversations loaded at first composition. It stays null when none
    // are loaded and is not updated when the list changes later.
    val selectedConversationId = remember {
        // Without a given conversation, prefer the first group; otherwise the first conversation.
        val fallback = conversationId
            ?: conversations.value.firstOrNull { it.isGroup }?.id
            ?: conversations.value.firstOrNull()?.id
        mutableStateOf(fallback)
    }
    val title = remember { mutableStateOf(existing?.title.orEmpty()) }
    val location = remember { mutableStateOf(existing?.location.orEmpty()) }
    val description = remember { mutableStateOf(existing?.description.orEmpty()) }
    val date = remember { mutableStateOf(existing?.let { it.startsAt.toDate() } ?: initialDate) }
    val startTime = remember {
        // Pickers edit only hours and minutes, so seconds and nanos are dropped. A new event
        // starts at 18:00.
        mutableStateOf(existing?.startsAt?.toTime()?.withSecond(0)?.withNano(0) ?: LocalTime.of(18, 0))
    }
    val endTime = remember {
        // An end of zero or less counts as no end time.
        mutableStateOf<LocalTime?>(existing?.endsAt?.takeIf { it > 0L }?.toTime())
    }
    val allDay = remember { mutableStateOf(existing?.allDay ?: false) }
    val showDatePicker = remember { mutableStateOf(false) }
    // Which time the picker edits: "end" for the end time, anything else for the start time.
    val timePickerField = remember { mutableStateOf<String?>(null) }
    val showConfirm = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    if (showDatePicker.value) {
        // The date picker works in UTC epoch millis, so taking midnight at UTC keeps the same
        // calendar day whatever the device time zone is.
        val millis = date.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // This state leaves composition when the picker closes, so each opening starts again from
        // the current date.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = millis)
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = { datePickerConfirm(datePickerState, date, showDatePicker) },
            dismissButton = { datePickerDismiss(showDatePicker) }
        ) {
            datePickerBody(datePickerState, this)
        }
    }

    // The time picker shows only while a field is set; closing it resets the field to null.
    timePickerField.value?.let { field ->
        val base = if (field == "end") endTime.value ?: startTime.value.plusHours(2) else startTime.value
        val timePickerState = rememberTimePickerState(
            initialHour = base.hour,
            initialMinute = base.minute,
            is24Hour = true
        )
        AlertDialog(
            onDismissRequest = { timePickerField.value = null },
            confirmButton = {
                timePickerConfirm(timePickerState, field, endTime, startTime, timePickerField, colors)
            },
            dismissButton = { timePickerDismiss(timePickerField, colors) },
            text = { timePickerBody(timePickerState) },
            containerColor = colors.surfaceElevated
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            mainContent(scope, existing, onDismiss, showDeleteConfirm, title, selectedConversationId, allDay, date, startTime, endTime, description, location, errorMessage, colors)
        },
        dismissButton = { dismissAction(onDismiss, colors) },
        title = { titleContent(existing, colors) },
        text = {
            bodyContent(conversationId, errorMessage, colors, conversations, selectedConversationId, showConfirm, title, showDatePicker, date, allDay, timePickerField, startTime, endTime, location, description)
        },
        containerColor = colors.surfaceElevated
    )
}
