package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.birthdayMonthDay
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Kalender: Termine und Geburtstage der Freunde im Monatsraster.
 * Zeitpunkte sind Epoch-Millis; das UI rechnet in die Gerätezeitzone um.
 */
@Composable
fun CalendarScreen(onOpenChat: (String) -> Unit) {
    val c = SaveChatTheme.colors
    val allEvents by ServiceLocator.events.events.collectAsState()
    var month by remember { mutableStateOf(YearMonth.now()) }
    var selected by remember { mutableStateOf(LocalDate.now()) }
    var creating by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        ServiceLocator.events.refresh()
        // Events are refreshed first; if that throws, the friends refresh is skipped. A failed
        // friends refresh is ignored, and the last known friends list stays.
        runCatching { ServiceLocator.friends.refresh() }
    }

    val events = allEvents.filterNot { it.deleted }
    val eventsByDay = remember(events) {
        // An event is listed only under the day it starts, even if it runs past midnight.
        events.groupBy { it.startsAt.toDate() }
    }

    // Geburtstage der Freunde landen ebenfalls im Kalender (nur Monat/Tag zählen).
    val friends by ServiceLocator.friends.friends.collectAsState()

    fun birthdaysOn(date: LocalDate): List<User> =
        friends.filter { it.birthday?.birthdayMonthDay() == (date.monthValue to date.dayOfMonth) }

    // Only days of the shown month are checked. A birthday on Feb 29 is marked only in leap years.
    val birthdayDays: Set<LocalDate> = remember(friends, month) {
        (1..month.lengthOfMonth()).map { month.atDay(it) }
            .filter { date -> birthdaysOn(date).isNotEmpty() }
            .toSet()
    }

    if (creating) EventEditorDialog(null, event = null, date = selected) { creating = false }

    detail?.let { id ->
        EventDetailDialog(
            eventId = id,
            onDismiss = { detail = null },
            onOpenChat = {
                detail = null
                onOpenChat(it)
            },
        )
    }

    LazyColumn(Modifier.fillMaxSize()) {
        calendarContent(eventsByDay, events, c, creating = { creating = true }, birthdayDays, month, selected, friends, detail = { detail = it }, this)
    }
}

/**
 * Read on every access, so a change of device time zone applies at the next conversion.
 */
private val zone: ZoneId
    get() = ZoneId.systemDefault()

/** Epoch-Millis → lokales Datum in der Gerätezeitzone. */
private fun Long.toDate(): LocalDate =
    Instant.ofEpochMilli(this).atZone(zone).toLocalDate()

/**
 * Day and month names stay German whatever the device locale is.
 */
private val DE = Locale.GERMANY

/** "Sa., 11. Okt. · 19:00 – 22:00" (Zeiten in Gerätezeitzone). */
fun formatEventTime(e: ChatEvent): String {
    val day = e.startsAt.toDate().format(DateTimeFormatter.ofPattern("EEE, d. MMM", DE))
    if (e.allDay) return "$day · ganztägig"
    val start = e.startsAt.toTime().format(DateTimeFormatter.ofPattern("HH:mm"))
    // An endsAt of 0 or less means no end time, giving "Sa., 11. Okt. · 19:00".
    val end = e.endsAt.takeIf { it > 0 }?.toTime()?.format(DateTimeFormatter.ofPattern("HH:mm"))
    return day + (" · " + start + (end?.let { " – $it" } ?: ""))
}

private fun Long.toTime(): LocalTime =
    Instant.ofEpochMilli(this).atZone(zone).toLocalTime()

/** Server-Meldung einer ApiException, sonst Hinweis auf fehlende Verbindung. */
private fun Throwable.readable(): String = when (this) {
    is ApiException -> serverMessage ?: "Keine Verbindung zum Server."
    else -> "Keine Verbindung zum Server."
}
