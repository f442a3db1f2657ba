/*
 * Shows a Compose dialog that creates a calendar event for a chosen chat, or edits an existing
 * one, and sends it through ChatRepository. The form fields are held in Compose state seeded from
 * the given event. The user's local date and times are turned into epoch milliseconds in the zone
 * from getZone() only when saving. Saving launches a coroutine that calls createEvent or
 * updateEvent, and `busy` locks the form while it runs. A date picker and a time picker open as
 * separate dialogs, driven by `showDatePicker` and `pickingTime`, and write their result back into
 * that state.
 */
package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obsavel.savechat.R
import de.obsavel.savechat.data.ChatRepository
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.EventRequest
import de.obsavel.savechat.ui.theme.LocalSaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatColors
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * German locale for the weekday and month names on the date button label.
 */
private val DE: Locale = Locale.GERMANY

/**
 * The opt-in is needed because the Material3 DatePicker and TimePicker state APIs are marked
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EventEditorDialog(event: ChatEvent?, defaultDate: LocalDate, defaultConversationId: String?, onDismiss: () -> Unit) {
    val c: SaveChatColors = LocalSaveChatColors.current
    val scope = rememberCoroutineScope()
    // The live conversation list from the repository fills the chat dropdown and resolves the
    // selected chat's display name.
    val conversations by ChatRepository.conversations.collectAsState()
    // `busy` and `err` are not keyed on `event`, so they survive a change of the edited event.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Keying on `event` resets every form field when a different event is passed in.
    var title by remember(event) { mutableStateOf(event?.title.orEmpty()) }
    var description by remember(event) { mutableStateOf(event?.description.orEmpty()) }
    var location by remember(event) { mutableStateOf(event?.location.orEmpty()) }
    // An existing event's own chat wins over the default. If both are null, saving stays disabled
    // until a chat is picked.
    var conversationId by remember(event) { mutableStateOf<String?>(event?.conversationFixId ?: defaultConversationId) }
    var allDay by remember(event) { mutableStateOf(event?.allDay ?: false) }

    // An existing event's start is split into a local date and time in the getZone() zone. A new
    // event starts at 09:00 on `defaultDate`.
    var date by remember(event) { mutableStateOf(event?.let { Instant.ofEpochMilli(it.dateFrom).atZone(getZone()).toLocalDate() } ?: defaultDate) }
    var timeFrom by remember(event) { mutableStateOf(event?.let { Instant.ofEpochMilli(it.dateFrom).atZone(getZone()).toLocalTime() } ?: LocalTime.of(9, 0)) }
    // An end time is only restored for timed events with `dateTo` above 0. Here 0 means "no end",
    // the same value the save path writes when no end is chosen.
    var timeTo by remember(event) { mutableStateOf(event?.takeIf { !it.allDay && it.dateTo > 0L }?.let { Instant.ofEpochMilli(it.dateTo).atZone(getZone()).toLocalTime() }) }

    var showDatePicker by remember { mutableStateOf(false) }
    // "start" or "end" chooses which time the picker edits; null keeps the picker closed.
    var pickingTime by remember { mutableStateOf<String?>(null) }
    var convMenu by remember { mutableStateOf(false) }

    // These limits are enforced by truncating input with `take` in each field's change handler, so
    // longer pasted text is cut silently.
    val maxTitle = 120
    val maxLocation = 200
    val maxDescription = 2000

    val titleValid = title.isNotBlank()
    // Saving needs a non-blank title and a selected chat, and no request in flight.
    val canSave = !busy && titleValid && conversationId != null

    // While a request runs, taps outside the dialog are ignored.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    val startMillis: Long
                    val endMillis: Long
                    if (allDay) {
                        // All-day events are stored as local midnight of the chosen date, with no
                        // end (0).
                        startMillis = date.atStartOfDay(getZone()).toInstant().toEpochMilli()
                        endMillis = 0L
                    } else {
                        startMillis = date.atTime(timeFrom).atZone(getZone()).toInstant().toEpochMilli()
                        val end = timeTo
                        // An end time before the start time lies on the following day
                        endMillis = if (end != null) {
                            // For example, from 22:00 to 01:30 puts the end at 01:30 of the next
                            // day. An end equal to the start is not "before" it, so it stays on
                            // the same day.
                            val endLocalDate = if (end.isBefore(timeFrom)) date.plusDays(1) else date
                            endLocalDate.atTime(end).atZone(getZone()).toInstant().toEpochMilli()
                        } else 0L
                    }

                    val payload = EventRequest(
                        title = title.trim(),
                        description = description.trim(),
                        location = location.trim(),
                        dateFrom = startMillis,
                        dateTo = endMillis,
                        allDay = allDay,
                    )

                    busy = true
                    scope.launch {
                        // The button is only enabled with a chosen chat, which `conversationId!!`
                        // relies on. The chat is only sent when creating; an update passes just
                        // the event id and payload. Success closes the dialog. A failure shows the
                        // exception message, or "Fehler" if it has none, and keeps the form open
                        // for another try.
                        runCatching {
                            if (event == null) ChatRepository.createEvent(conversationId!!, payload) else ChatRepository.updateEvent(event.idEvent, payload)
                        }.onSuccess { onDismiss() }.onFailure { err = it.message ?: "Fehler" }
                        // Cleared after both outcomes so the form unlocks after a failure.
                        busy = false
                    }
                },
                enabled = canSave,
            ) {
                Text(if (event == null) "Erstellen" else "Speichern", color = c.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen", color = c.textSecondary)
            }
        },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // The last save error is shown above the form until a later save overwrites it.
                if (err != null) {
                    Text(err!!, color = c.danger, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(c.danger.copy(0.12f)).padding(8.dp))
                }

                Text("Chat *", color = c.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp, bottom = 4.dp))
                Box(Modifier.fillMaxWidth()) {
                    // If the selected id is not in the loaded list, the button shows the
                    // "auswählen" placeholder.
                    val sel = conversations.find { it.id == conversationId }
                    OutlinedButton(onClick = { convMenu = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Chat: ${sel?.peer?.displayName ?: "auswählen"}", color = c.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    DropdownMenu(convMenu, { convMenu = false }, modifier = Modifier.heightIn(max = 320.dp)) {
                        // Chats are listed by id in descending order, with a group or person icon.
                        // Picking one sets the id and closes the menu.
                        for (conv in conversations.sortedByDescending { it.id }) DropdownMenuItem(text = { Text(conv.peer.displayName, color = c.textPrimary) }, leadingIcon = { Icon(painterResource(if (conv.isGroup) R.drawable.ic_contacts else R.drawable.ic_person), null, Modifier.size(18.dp)) }, onClick = { conversationId = conv.id; convMenu = false })
                    }
                }

                OutlinedTextField(title, { title = it.take(maxTitle) }, label = { Text("Titel *") }, singleLine = true, modifier = spacedField(), shape = RoundedCornerShape(14.dp))

                // Opens the date picker dialog below; it is disabled while saving.
                OutlinedButton(onClick = { showDatePicker = true }, enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp)) {
                    Text(date.format(DateTimeFormatter.ofPattern("EEE, d. MMM yyyy", DE)), color = c.textPrimary)
                }

                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Ganztägig", color = c.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(allDay, { allDay = it }, enabled = !busy)
                }

                // The time buttons are hidden for all-day events, but `timeFrom` and `timeTo` keep
                // their values. Turning all-day off again restores them.
                if (!allDay) {
                    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { pickingTime = "start" }, enabled = !busy, modifier = Modifier.weight(1f)) {
                            Text("Beginn ${timeFrom.format(DateTimeFormatter.ofPattern("HH:mm"))}", color = c.textPrimary)
                        }
                        OutlinedButton(onClick = { pickingTime = "end" }, enabled = !busy, modifier = Modifier.weight(1f)) {
                            val endText = timeTo?.let { "Ende ${it.format(DateTimeFormatter.ofPattern("HH:mm"))}" } ?: "Ende (optional)"
                            Text(endText, color = c.textPrimary)
                        }
                    }
                }

                OutlinedTextField(location, { location = it.take(maxLocation) }, label = { Text("Ort (optional)") }, leadingIcon = { Icon(painterResource(R.drawable.ic_location), null, Modifier.size(18.dp)) }, singleLine = true, modifier = spacedField(), shape = RoundedCornerShape(14.dp))
                OutlinedTextField(description, { description = it.take(maxDescription) }, label = { Text("Beschreibung (optional)") }, modifier = spacedField(144.dp), shape = RoundedCornerShape(14.dp), maxLines = 8)
            }
        },
        containerColor = c.bgSecondary,
    )

    if (showDatePicker) {
        // The Material DatePicker works in UTC-midnight milliseconds. The date is converted to and
        // from UTC, not getZone(), so the chosen day cannot shift by the zone offset.
        val state = rememberDatePickerState(date.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { millis ->
                        date = Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC).toLocalDate()
                    }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Abbrechen") } },
        ) { DatePicker(state) }
    }

    // The picker dialog stays open while `pickingTime` is set. Its confirm handler writes the
    // chosen hour and minute into the start or end time.
    if (pickingTime != null) {
        val which = pickingTime!!
        // The end picker opens at the current end time, or at 10:00 if none is set yet.
        val initialTime = when (which) { "start" -> timeFrom; else -> timeTo ?: LocalTime.of(10, 0) }
        // The 24-hour mode matches the "HH:mm" labels on the time buttons.
        val state = rememberTimePickerState(initialTime.hour, initialTime.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { pickingTime = null },
            title = { Text(if (which == "start") "Beginn" else "Ende") },
            text = { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { TimePicker(state = state) } },
            confirmButton = {
                TextButton(onClick = {
                    val t = LocalTime.of(state.hour, state.minute)
                    when (which) { "start" -> timeFrom = t; else -> timeTo = t }
                    pickingTime = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickingTime = null }) { Text("Abbrechen") } },
        )
    }
}
