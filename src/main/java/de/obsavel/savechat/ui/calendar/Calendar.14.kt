package de.obsavel.savechat.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.User
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth

// This file shows part of the calendar screens: small helpers that read or set state and
// re-run the composables they belong to. The other parts declare the members below.
//
// fun CalendarScreen(onAction: (String) -> Unit)
// fun MonthGrid(month: YearMonth, date: LocalDate, marked: Set<LocalDate>, onPrevious: () -> Unit, onNext: () -> Unit, onToday: () -> Unit, onDayClick: (LocalDate) -> Unit)
// fun EventRow(event: ChatEvent, onClick: () -> Unit)
// fun StatusChip(status: String)
// fun EventCard(eventId: String, selected: Boolean)
// fun RsvpButtons(event: ChatEvent, enabled: Boolean)
// fun EventDetailDialog(eventId: String, onDismiss: () -> Unit, onEdit: (String) -> Unit)
// fun EventEditorDialog(eventId: String, event: ChatEvent, date: LocalDate, onDismiss: () -> Unit)
// fun BirthdayRow(user: User, date: LocalDate)
// fun IconLine(icon: Int, text: String, color: Color)

private fun eventCardLambda78(
    state: State<List<ChatEvent>>
): List<ChatEvent> {
    // Reading value inside a composition records the read, so the calling composable re-runs
    // whenever a new list is stored in this state.
    return state.value
}

private fun eventDetailDialogLambda99(
    state: State<List<ChatEvent>>
): List<ChatEvent> {
    return state.value
}

private fun eventDetailDialogLambda101(
    state: State<String>
): String {
    return state.value
}

internal fun eventDetailDialogLambda108(
    state: MutableState<String>,
    value: String
): Unit {
    // Assigning value marks every scope that read this state as invalid; they recompose
    // afterwards, not inside this call.
    state.value = value
}

private fun eventEditorDialogLambda135(
    state: State<List<Conversation>>
): List<Conversation> {
    return state.value
}

private fun eventEditorDialogLambda139(
    state: MutableState<String>,
    value: String
): Unit {
    state.value = value
}

private fun eventEditorDialogLambda142(
    state: MutableState<String>,
    value: String
): Unit {
    state.value = value
}

private fun eventEditorDialogLambda145(
    state: MutableState<String>,
    value: String
): Unit {
    state.value = value
}

private fun eventEditorDialogLambda148(
    state: MutableState<String>,
    value: String
): Unit {
    state.value = value
}

private fun eventEditorDialogLambda151(
    state: MutableState<LocalDate>,
    date: LocalDate
): Unit {
    // LocalDate is immutable, so storing the caller's instance shares no mutable data with it.
    state.value = date
}

private fun eventEditorDialogLambda154(
    state: MutableState<LocalTime>,
    time: LocalTime
): Unit {
    // LocalTime is immutable as well; this setter and the next differ only in the state passed in.
    state.value = time
}

private fun eventEditorDialogLambda158(
    state: MutableState<LocalTime>,
    time: LocalTime
): Unit {
    state.value = time
}

private fun eventEditorDialogLambda167(
    state: MutableState<String>,
    value: String
): Unit {
    // The state passed in decides which field changes; every String setter in this file shares
    // this one-line body.
    state.value = value
}

internal fun eventEditorDialogLambda176(
    state: MutableState<String>,
    value: String
): Unit {
    state.value = value
}

@Composable
internal fun birthdayRowLambda251(user: User, date: LocalDate) {
    BirthdayRow(user, date)
}

@Composable
internal fun calendarScreenLambda60(onAction: (String) -> Unit) {
    CalendarScreen(onAction)
}

@Composable
internal fun eventCardLambda93(eventId: String, selected: Boolean) {
    EventCard(eventId, selected)
}

@Composable
internal fun eventDetailDialogLambda112(eventId: String, onDismiss: () -> Unit, onEdit: (String) -> Unit) {
    EventDetailDialog(eventId, onDismiss, onEdit)
}

@Composable
internal fun eventDetailDialogLambda134(eventId: String, onDismiss: () -> Unit, onEdit: (String) -> Unit) {
    EventDetailDialog(eventId, onDismiss, onEdit)
}

@Composable
internal fun eventEditorDialogLambda245(eventId: String, event: ChatEvent, date: LocalDate, onDismiss: () -> Unit) {
    EventEditorDialog(eventId, event, date, onDismiss)
}

@Composable
internal fun eventRowLambda75(event: ChatEvent, onClick: () -> Unit) {
    EventRow(event, onClick)
}

@Composable
internal fun iconLineLambda253(icon: Int, text: String, color: Color) {
    IconLine(icon, text, color)
}

@Composable
internal fun monthGridLambda71(
    month: YearMonth,
    date: LocalDate,
    marked: Set<LocalDate>,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onDayClick: (LocalDate) -> Unit
) {
    // Arguments pass straight through in declared order. onPrevious, onNext and onToday share the
    // type () -> Unit, so swapping two of them still compiles but hands MonthGrid the wrong
    // handler.
    MonthGrid(month, date, marked, onPrevious, onNext, onToday, onDayClick)
}

@Composable
internal fun rsvpButtonsLambda98(event: ChatEvent, enabled: Boolean) {
    RsvpButtons(event, enabled)
}

@Composable
internal fun statusChipLambda76(status: String) {
    StatusChip(status)
}

@Composable
internal fun statusChipLambda77(status: String) {
    // Identical to the wrapper above; both render StatusChip with the status unchanged.
    StatusChip(status)
}
