/*
 * Builds the calendar UI in Jetpack Compose: a month grid of events and friends' birthdays with
 * day and upcoming lists, a compact RSVP card, a detail dialog and an editor dialog. Event, friend
 * and chat lists come from ServiceLocator state flows collected as state, so every view recomposes
 * when a repository publishes a new list. Writes (create, update, cancel, RSVP) run in coroutines
 * from remembered scopes, and failures are stored as readable text in a MutableState<String?> that
 * the dialog shows. Times are stored as epoch milliseconds and converted to and from the device
 * time zone. The screen keeps its month and day as MutableState objects and hands them to the list
 * content, which both reads and writes them.
 */
package de.obsavel.savechat.ui.calendar

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.EventRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.birthdayMonthDay
import de.obsavel.savechat.ui.components.birthdayYear
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Kalender: Termine und Geburtstage der Freunde im Monatsraster.
 * Zeitpunkte sind Epoch-Millis; das UI rechnet in die Gerätezeitzone um.
 */
@Composable
fun CalendarScreen(onOpenChat: (String) -> Unit) {
    val c = SaveChatTheme.colors
    // Collecting the shared event list means any refresh, reload, RSVP or cancel that republishes
    // it recomposes the screen; cancelled events are still in this list and are filtered out
    // below.
    val allEvents by ServiceLocator.events.events.collectAsState()
    // Held as states: the list content below moves the month and picks the day.
    val monthState = remember { mutableStateOf(YearMonth.now()) }
    val selectedState = remember { mutableStateOf(LocalDate.now()) }
    // Reading month and selected through delegates subscribes this composable to both states, so
    // when the list content writes them the screen recomposes and rebuilds the list.
    val month by monthState
    val selected by selectedState
    // creating shows the editor for a new event; detail holds the id of the event whose detail
    // dialog is open, or null when none is.
    var creating by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<String?>(null) }

    // Runs once while the screen stays in composition. events.refresh() runs first and is not
    // wrapped, so the friends refresh starts only after it returns; a failure of the friends
    // refresh is swallowed by runCatching.
    LaunchedEffect(Unit) {
        ServiceLocator.events.refresh()
        runCatching { ServiceLocator.friends.refresh() }
    }

    // Cancelled events are dropped from the grid and both lists here, while EventCard still shows
    // them struck through.
    val events = allEvents.filterNot { it.deleted }
    // remember compares keys with equals, and lists compare by content, so the grouping is redone
    // only when the visible events change. Each event is grouped by its local start date, so an
    // event starting at 23:30 UTC lands on the next day in a UTC+2 zone.
    val eventsByDay = remember(events) {
        events.groupBy { it.startsAt.toDate() }
    }

    // Geburtstage der Freunde landen ebenfalls im Kalender (nur Monat/Tag zählen).
    val friends by ServiceLocator.friends.friends.collectAsState()

    // Matches on month and day only, so a friend appears on the same day every year; a friend with
    // a null birthday never matches, since null differs from any pair.
    fun birthdaysOn(date: LocalDate): List<User> =
        friends.filter { it.birthday?.let(::birthdayMonthDay) == (date.monthValue to date.dayOfMonth) }

    // Days of the shown month with at least one birthday, used only for the grid dots. Each day is
    // checked against every friend (31 × n checks for a 31-day month), and the set is rebuilt only
    // when friends or the month change.
    val birthdayDays: Set<LocalDate> = remember(friends, month) {
        (1..month.lengthOfMonth()).map { month.atDay(it) }
            .filter { date -> birthdaysOn(date).isNotEmpty() }
            .toSet()
    }

    // A new event has no fixed conversation, so the editor shows the chat picker and starts on the
    // selected day; onDismiss closes it after both saving and cancelling.
    if (creating) EventEditorDialog(null, existing = null, initialDate = selected) { creating = false }

    // Opening a chat clears detail first, so the dialog is gone before the caller navigates.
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

    // The header, grid, day list and upcoming list are all items of one LazyColumn, so they scroll
    // together.
    LazyColumn(Modifier.fillMaxSize()) {
        // The LazyListScope (this) is passed as the last argument; calendarContent emits its items
        // into it.
        calendarContent(eventsByDay, events, c, onCreateEvent = { creating = true }, birthdayDays, monthState, selectedState, friends, onOpenDetail = { detail = it }, this)
    }
}

/**
 * Looked up on every access, so a change of the device time zone applies at the next conversion.
 */
private val zone: ZoneId
    get() = ZoneId.systemDefault()

/** Epoch-Millis → lokales Datum in der Gerätezeitzone. */
private fun Long.toDate(): LocalDate =
    Instant.ofEpochMilli(this).atZone(zone).toLocalDate()

/**
 * Used for every pattern that names a month or weekday; the digit-only HH:mm patterns rely on the
 * default locale.
 */
private val DE = Locale.GERMANY

/** "Sa., 11. Okt. · 19:00 – 22:00" (Zeiten in Gerätezeitzone). */
fun formatEventTime(e: ChatEvent): String {
    val day = e.startsAt.toDate().format(DateTimeFormatter.ofPattern("EEE, d. MMM", DE))
    // All-day events show only the date and ignore both times.
    if (e.allDay) return "$day · ganztägig"
    val start = e.startsAt.toTime().format(DateTimeFormatter.ofPattern("HH:mm"))
    // An end of 0 or below means no end, so the text stops after the start: start 19:00 with end 0
    // gives "… · 19:00". Only the time of the end is shown, so an end on the next day reads "22:00
    // – 01:30".
    val end = e.endsAt.takeIf { it > 0 }?.toTime()?.format(DateTimeFormatter.ofPattern("HH:mm"))
    return day + (" · " + start + (end?.let { " – $it" } ?: ""))
}

/**
 * Time of day of an epoch-millis instant in the device zone; the date part is dropped.
 */
private fun Long.toTime(): LocalTime =
    Instant.ofEpochMilli(this).atZone(zone).toLocalTime()

/** Server-Meldung einer ApiException, sonst Hinweis auf fehlende Verbindung. */
private fun Throwable.readable(): String = when (this) {
    is ApiException -> serverMessage ?: "Keine Verbindung zum Server."
    else -> "Keine Verbindung zum Server."
}

// Item content and key helpers for the calendar's lazy list: date header, empty-day text,
// upcoming header, and the stable keys for users and events.
private val DATE_FMT = DateTimeFormatter.ofPattern("EEEE, d. MMMM", DE)

/**
 * Reads the selected day from the state while this item composes, so the header follows the state
 * without the list rebuilding its items.
 */
@Composable
private fun LazyItemScope.dateHeader(colors: SaveChatColors, state: MutableState<LocalDate>) {
    Text(
        text = state.value.format(DATE_FMT),
        color = colors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 12.dp, bottom = 6.dp),
    )
}

/**
 * Emitted only when the selected day has neither birthdays nor events.
 */
@Composable
private fun LazyItemScope.emptyEventsText(colors: SaveChatColors) {
    Text(
        text = "Keine Termine an diesem Tag.",
        color = colors.textSecondary,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    )
}

/**
 * Heading of the upcoming list; calendarContent emits it only when that list is not empty.
 */
@Composable
private fun LazyItemScope.upcomingHeader(colors: SaveChatColors) {
    Text(
        text = "Demnächst",
        color = colors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 18.dp, bottom = 6.dp),
    )
}

// Benötigt für LazyColumn
private fun userKey(it: User) = "b${it.id}"
/**
 * LazyColumn keys must be unique within the list. The prefixes keep a user and an event with equal
 * ids apart, and "d" versus "u" keeps the day list and the upcoming list in separate key spaces.
 */
private fun eventKey(it: ChatEvent) = "d${it.id}"
private fun upcomingKey(it: ChatEvent) = "u${it.id}"

@Composable
private fun chevronBack(c: SaveChatColors) {
    // The auto-mirrored icon flips in right-to-left layouts while still meaning the previous
    // month.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Voriger Monat", tint = c.textPrimary)
}

@Composable
private fun chevronFwd(c: SaveChatColors) {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Nächster Monat", tint = c.textPrimary)
}

// ── Kalenderraster ────────────────────────────────────────────────────────────────

private fun monthGridDateSelected(onSelect: (LocalDate) -> Unit, day: LocalDate) = onSelect(day)

/**
 * Inhalt der Kalender-Liste: Kopf mit „Neuer Termin", Monatsraster (markiert Tage mit Terminen oder
 * Geburtstagen), der gewählte Tag mit Geburtstagen und Terminen, dann „Demnächst": Termine anderer
 * Tage, die vor höchstens einer Stunde begonnen haben, höchstens 20.
 */
private fun calendarContent(
    eventsByDay: Map<LocalDate, List<ChatEvent>>,
    events: List<ChatEvent>,
    c: SaveChatColors,
    onCreateEvent: () -> Unit,
    birthdayDays: Set<LocalDate>,
    month: MutableState<YearMonth>,
    selected: MutableState<LocalDate>,
    friends: List<User>,
    onOpenDetail: (String) -> Unit,
    list: LazyListScope,
) = with(list) {
    // Each value is read from the states once when the list content is built; the lambdas below
    // write the states, which recomposes CalendarScreen and rebuilds this content.
    val day = selected.value
    val dayEvents = eventsByDay[day].orEmpty()
    // Same month-and-day match as birthdaysOn, but for the selected day, which may lie outside the
    // shown month.
    val dayBirthdays = friends.filter { it.birthday?.let(::birthdayMonthDay) == (day.monthValue to day.dayOfMonth) }
    // Upcoming means not on the selected day and started at most one hour (3,600,000 ms) ago or
    // later, taken in repository list order and capped at 20. At 14:00, an event that began at
    // 13:15 is kept unless its day is selected, while one that began at 12:30 is dropped.
    val upcoming = events.filter { it.startsAt.toDate() != day && it.startsAt >= System.currentTimeMillis() - 3_600_000L }.take(20)
    // Header row; the accent box is the only control that opens the editor for a new event.
    item {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Kalender", Modifier.weight(1f), color = c.textPrimary, style = MaterialTheme.typography.headlineSmall)
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(c.accent).clickable(onClick = onCreateEvent),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Add, contentDescription = "Neuer Termin", tint = Color.White, modifier = Modifier.size(20.dp)) }
        }
    }
    // The dot set joins event days from any month with birthday days of the shown month only.
    // MonthGrid tests only the days it draws, so the extra event days do no harm.
    item {
        MonthGrid(
            month.value, day, eventsByDay.keys + birthdayDays,
            onPreviousMonth = { month.value = month.value.minusMonths(1) },
            onNextMonth = { month.value = month.value.plusMonths(1) },
            onToday = {
                month.value = YearMonth.now()
                selected.value = LocalDate.now()
            },
            onDateSelected = { selected.value = it },
        )
    }
    // Gets the state object rather than its value, so the header reads the current day itself.
    item { dateHeader(c, selected) }
    // Birthdays come before the day's events; BirthdayRow computes the age against the selected
    // day's year.
    items(dayBirthdays, key = ::userKey) { BirthdayRow(it, selected.value) }
    items(dayEvents, key = ::eventKey) { e -> EventRow(e) { onOpenDetail(e.id) } }
    // A day that has only a birthday shows no empty-day text.
    if (dayEvents.isEmpty() && dayBirthdays.isEmpty()) item { emptyEventsText(c) }
    // The heading and its items are emitted only when at least one event qualifies.
    if (upcoming.isNotEmpty()) {
        item { upcomingHeader(c) }
        items(upcoming, key = ::upcomingKey) { e -> EventRow(e) { onOpenDetail(e.id) } }
    }
    item(content = ComposableSingletonsCalendarKt.spacerItem)
}

/**
 * Monatsraster ab Montag mit Monat, Vor/Zurück und „Heute". Der gewählte Tag ist gefüllt, heute
 * steht in Akzentfarbe, ein Punkt markiert die Tage aus [eventDates].
 */
@Composable
private fun MonthGrid(
    month: YearMonth,
    selectedDate: LocalDate,
    eventDates: Set<LocalDate>,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onToday: () -> Unit,
    onDateSelected: (LocalDate) -> Unit,
) {
    val c = SaveChatTheme.colors
    // Read once per composition, so the today highlight moves past midnight only when the grid
    // recomposes for another reason.
    val today = LocalDate.now()
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPreviousMonth) { chevronBack(c) }
            Text(
                month.format(DateTimeFormatter.ofPattern("MMMM yyyy", DE)), Modifier.weight(1f),
                color = c.textPrimary, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onNextMonth) { chevronFwd(c) }
            // "Heute" resets both the shown month and the selected day through onToday.
            TextButton(onClick = onToday) { Text("Heute", color = c.accent) }
        }
        Row {
            // Weekday headers start on Monday, matching the ISO dayOfWeek values used for the
            // leading blanks below.
            listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So").forEach {
                Text(it, Modifier.weight(1f), color = c.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Leere Zellen vor dem Ersten, damit jede Zeile am Montag beginnt.
        val days = List<LocalDate?>(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        // Rows hold seven cells, and the last row may be shorter; getOrNull fills its missing
        // cells with blanks, so every row keeps seven equal-width cells. A 31-day month that
        // starts on a Wednesday (value 3) gets two leading nulls, which makes 33 cells: four full
        // weeks and a row of five.
        days.chunked(7).forEach { week ->
            Row {
                for (i in 0 until 7) {
                    val day = week.getOrNull(i)
                    // The selected day may lie in another month, and then no cell is filled.
                    val sel = day == selectedDate
                    Column(
                        Modifier.weight(1f).height(40.dp).padding(2.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (sel) c.accent else Color.Transparent)
                            .then(if (day != null) Modifier.clickable { monthGridDateSelected(onDateSelected, day) } else Modifier),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // Blank cells get no text, no dot and no click handler.
                        if (day != null) {
                            // Colour priority is selected, then today, then normal. A selected
                            // today is white on accent and stays bold, because the weight checks
                            // only today.
                            Text(
                                "${day.dayOfMonth}",
                                color = when { sel -> Color.White; day == today -> c.accent; else -> c.textPrimary },
                                fontWeight = if (day == today) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The dot turns white on the filled selected cell so it stays visible
                            // on the accent background.
                            if (day in eventDates) Box(Modifier.size(5.dp).clip(CircleShape).background(if (sel) Color.White else c.accent))
                        }
                    }
                }
            }
        }
    }
}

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
            // Month and day come from the start in the device zone, the same conversion that
            // groups the event under a grid day.
            Text(
                event.startsAt.toDate().format(DateTimeFormatter.ofPattern("MMM", DE)).uppercase(),
                color = c.accent,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                "${event.startsAt.toDate().dayOfMonth}",
                color = c.accent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                event.title,
                color = c.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Time and chat title share one line and are cut with an ellipsis when too long.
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
        // StatusChip draws nothing when the user has no status or an unknown one.
        StatusChip(event.myStatus)
    }
}

@Composable
private fun StatusChip(status: String?) {
    val c = SaveChatTheme.colors
    // With no status, nothing is drawn.
    if (status == null) return
    // The else branch also returns, so only "yes", "maybe" and "no" produce a chip.
    val (label, color) = when (status) {
        "yes"   -> "Dabei" to c.online
        "maybe" -> "Vielleicht" to Color(0xFFF0A024)
        "no"    -> "Abgesagt" to MaterialTheme.colorScheme.error
        else    -> return
    }
    // The chip background is its label colour at 14% alpha.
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

/**
 * Kompakte RSVP-Karte. Tippen öffnet den EventDetailDialog.
 * Lädt den Termin nach, falls er noch nicht bekannt ist.
 */
@Composable
fun EventCard(eventId: String, own: Boolean) {
    val colors = SaveChatTheme.colors
    val events by ServiceLocator.events.events.collectAsState()
    // Looked up in the shared list, so the card updates whenever the repository publishes a
    // changed event.
    val event = events.firstOrNull { it.id == eventId }
    var detailOpen by remember { mutableStateOf(false) }

    // Keyed on eventId, so it runs again only for a different id. It fetches only when byId
    // returns null; the detail dialog reloads the event on its own when opened.
    LaunchedEffect(eventId) {
        if (ServiceLocator.events.byId(eventId) == null) ServiceLocator.events.reload(eventId)
    }

    // Passing null for onOpenChat leaves the dialog's "Zum Chat" slot empty.
    if (detailOpen) {
        EventDetailDialog(eventId, { detailOpen = false }, null)
    }

    // own switches the card to white text and translucent white backgrounds instead of the theme
    // colours.
    val fg = if (own) Color.White else colors.textPrimary
    val sub = if (own) Color.White.copy(alpha = 0.8f) else colors.textSecondary
    // The card stays clickable while loading, so the detail dialog can open before the event
    // arrives and show its spinner.
    val cardModifier = Modifier
        .widthIn(min = 220.dp)
        .clickable { detailOpen = true }
        .padding(8.dp)

    // The placeholder is the only content until the event is in the shared list.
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
                    event.startsAt.toDate()
                        .format(DateTimeFormatter.ofPattern("MMM", DE))
                        .uppercase(),
                    color = if (own) Color.White else colors.accent,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    event.startsAt.toDate().dayOfMonth.toString(),
                    color = if (own) Color.White else colors.accent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column {
                // A cancelled event stays visible with a struck-through title.
                Text(
                    event.title,
                    color = fg,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    textDecoration = if (event.deleted) TextDecoration.LineThrough else null,
                )
                // For a cancelled event, "Abgesagt" replaces the time.
                Text(
                    if (event.deleted) "Abgesagt" else formatEventTime(event),
                    color = sub,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (event.location.isNotBlank()) {
                    IconLine(R.drawable.ic_location, event.location, sub)
                }
            }
        }
        // Counts and RSVP buttons are left out for cancelled events.
        if (!event.deleted) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each count shows the number event.count returns for that status key, in the same
                // order as the RSVP buttons.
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

@Composable
private fun RsvpButtons(event: ChatEvent, onDark: Boolean) {
    val colors = SaveChatTheme.colors
    // The scope is tied to this composable, so leaving composition cancels a pending RSVP call.
    val scope = rememberCoroutineScope()
    // Holds the text of the last failed RSVP; a later successful tap stores null, because
    // exceptionOrNull() then returns null, which removes the line.
    val rsvpError = remember { mutableStateOf<String?>(null) }
    // Eine Zeile mit drei RSVP-Buttons; der eigene Status ist hervorgehoben.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The keys are the status strings that StatusChip and the detail lists compare against.
        listOf("yes" to "Dabei", "maybe" to "Vielleicht", "no" to "Nein").forEach { (key, label) ->
            val selected = event.myStatus == key
            Text(
                label,
                color = when {
                    // Both a selected button and any button on the dark card use white text.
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
                            // On the dark card, the selected button gets a stronger translucent
                            // white than the others; on the light background, it gets the accent.
                            selected && onDark -> Color.White.copy(alpha = 0.35f)
                            selected -> colors.accent
                            onDark -> Color.White.copy(alpha = 0.12f)
                            else -> colors.surfaceElevated
                        }
                    )
                    .clickable {
                        // The highlight follows event.myStatus, so it changes only after the
                        // repository publishes the updated event, not on tap.
                        scope.launch {
                            rsvpError.value = runCatching { sendRsvp(event, key) }.exceptionOrNull()?.readable()
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
    // The error line sits below the buttons and stays until the next tap's result replaces it.
    rsvpError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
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
    // Null until the event shows up in the shared list; the dialog still opens and shows a
    // spinner.
    val event = events.firstOrNull { it.id == eventId }
    // Kept as State rather than a value because EventDetailContent receives it as is.
    val myId = ServiceLocator.chats.myId.collectAsState()

    // Finds the event's chat in order to read amAdmin; while event is null, the compared id is
    // null.
    val conversation = ServiceLocator.chats.conversations.collectAsState().value
        .firstOrNull { it.id == event?.conversationId }
    // Editing is allowed for the event's creator or an admin of its chat, and never while the
    // event is not loaded.
    val isAdmin = event != null &&
        (event.createdBy == myId.value || conversation?.amAdmin == true)
    // showEditor swaps this dialog for the editor; errorMessage holds the text of a failed cancel.
    val showEditor = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Das Event beim Öffnen neu laden, damit spätere Änderungen sichtbar sind.
    LaunchedEffect(eventId) { ServiceLocator.events.reload(eventId) }

    // Der Editor erscheint nur, solange das Event noch existiert.
    if (showEditor.value && event != null) {
        // Passing the event's conversation hides the chat picker, and the start date becomes the
        // editor's date.
        EventEditorDialog(
            event.conversationId,
            event,
            event.startsAt.toDate(),
            { showEditor.value = false },
        )
        // Returning here emits only the editor. When it is dismissed, showEditor turns false and
        // the detail dialog composes again.
        return
    }

    // "Schließen" sits in the confirm slot and "Zum Chat" in the dismiss slot; the title falls
    // back to "Termin" until the event is loaded.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { closeButton(onDismiss, colors) },
        dismissButton = { openChatButton(onOpenChat, event, colors) },
        title = {
            Text(event?.title ?: "Termin", color = colors.textPrimary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
        },
        text = { EventDetailContent(event, colors, isAdmin, errorMessage, myId, scope, showEditor) },
        containerColor = colors.surfaceElevated,
    )
}

@Composable
private fun closeButton(onDismiss: () -> Unit, colors: SaveChatColors) {
    TextButton(onClick = onDismiss) { Text("Schließen", color = colors.accent) }
}

/** „Zum Chat", wenn der Aufrufer den Chat öffnen kann und der Termin geladen ist. */
@Composable
private fun openChatButton(onOpenChat: ((String) -> Unit)?, event: ChatEvent?, colors: SaveChatColors) {
    // A null callback, as from EventCard, or an unloaded event leaves the slot empty.
    if (onOpenChat == null || event == null) return
    TextButton(onClick = { onOpenChat(event.conversationId) }) { Text("Zum Chat", color = colors.textSecondary) }
}

/** „Bearbeiten": der Editor erscheint an Stelle des Detaildialogs. */
private fun openEditor(showEditor: MutableState<Boolean>) {
    showEditor.value = true
}

@Composable
private fun editButtonLabel(colors: SaveChatColors, scope: RowScope) {
    Text("Bearbeiten", color = colors.accent)
}

/** „Termin absagen"; ein Fehler erscheint als Zeile im Dialog. */
private fun launchCancelEvent(scope: CoroutineScope, event: ChatEvent, error: MutableState<String?>) {
    // The coroutine runs CancelEventAction with its own scope; a failure lands in error, which
    // EventDetailContent shows as a line.
    scope.launch { CancelEventAction(event, error)(this) }
}

// This file holds one part of the calendar's top-level functions. It draws the
// title text of the event detail dialog, falling back to a default label when
// there is no event or the event has no title. Members used here: ChatEvent.title,
// SaveChatColors.textPrimary.

@Composable
private fun eventDetailDialogContent(event: ChatEvent?, colors: SaveChatColors) {
    Text(event?.title ?: "Termin", color = colors.textPrimary)
}

@Composable
private fun EventDetailContent(
    event: ChatEvent?,
    colors: SaveChatColors,
    canManage: Boolean,
    errorMessage: MutableState<String?>,
    currentUserIdState: State<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    showEditor: MutableState<Boolean>
) {
    // Until the event is in the shared list, only a spinner is shown.
    if (event == null) {
        CircularProgressIndicator(color = colors.accent)
        return
    }
    // Height is capped at 460 dp and the column scrolls, so long RSVP lists scroll inside the
    // dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        if (event.deleted) {
            Text("Dieser Termin wurde abgesagt.", color = MaterialTheme.colorScheme.error)
        }
        IconLine(R.drawable.ic_schedule, formatEventTime(event), colors.textPrimary)
        if (event.location.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.LocationOn, null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.textSecondary
                )
                Spacer(Modifier.width(4.dp))
                Text(event.location, color = colors.textPrimary)
            }
        }
        IconLine(R.drawable.ic_chat, event.conversationTitle, colors.textSecondary)
        if (event.description.isNotBlank()) {
            Text(event.description, color = colors.textPrimary)
        }
        // This line shows only a failed cancel; RsvpButtons keeps its own error line.
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // RSVP-Buttons
        if (!event.deleted) {
            Spacer(Modifier.height(4.dp))
            // onDark is false, so the buttons use theme colours on the dialog surface.
            RsvpButtons(event, false)
        }
        // Listen je Status
        listOf("yes" to "Dabei", "maybe" to "Vielleicht", "no" to "Abgesagt").forEach { (status, label) ->
            val names = event.rsvps.filter { it.status == status }
            // A status gets a heading with its count only when at least one person chose it.
            if (names.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "$label (${names.size})", color = colors.accent,
                    style = MaterialTheme.typography.labelLarge
                )
                names.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                        // mediaUrl builds the avatar address from the user's avatarUrl.
                        Avatar(
                            name = r.user.displayName,
                            photoUrl = ServiceLocator.api.mediaUrl(r.user.avatarUrl),
                            sizeDp = 26
                        )
                        Spacer(Modifier.width(8.dp))
                        // The current user is labelled "Du"; reading the state here recomposes the
                        // row if the id changes.
                        Text(
                            if (r.user.id == currentUserIdState.value) "Du" else r.user.displayName,
                            color = colors.textPrimary
                        )
                    }
                }
            }
        }
        // Edit and cancel appear only for users who may manage the event, and only while it is not
        // cancelled.
        if (canManage && !event.deleted) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                // openEditor sets showEditor, so on the next composition EventDetailDialog emits
                // the editor instead of itself.
                TextButton(onClick = { openEditor(showEditor) }) {
                    editButtonLabel(colors, this)
                }
                TextButton(onClick = { launchCancelEvent(scope, event, errorMessage) }) { Text("Termin absagen") }
            }
        }
    }
}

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
    // Kept as State so EventEditorForm can read the current list when the picker is used.
    val conversations = ServiceLocator.chats.conversations.collectAsState()

    // Computed once, because remember has no keys. If conversations are still empty at first
    // composition, the selection stays null and "Erstellen" stays disabled until a chat is picked.
    val selectedConversationId = remember {
        // Without a given conversation, prefer the first group; otherwise the first conversation.
        val fallback = conversationId
            ?: conversations.value.firstOrNull { it.isGroup }?.id
            ?: conversations.value.firstOrNull()?.id
        mutableStateOf(fallback)
    }
    // Every field starts from the existing event or empty, read only on first composition.
    val title = remember { mutableStateOf(existing?.title.orEmpty()) }
    val location = remember { mutableStateOf(existing?.location.orEmpty()) }
    val description = remember { mutableStateOf(existing?.description.orEmpty()) }
    // An existing event opens on its local start date; a new one opens on initialDate.
    val date = remember { mutableStateOf(existing?.let { it.startsAt.toDate() } ?: initialDate) }
    // Seconds and nanoseconds are dropped, so a stored 19:00:30 edits as 19:00; new events default
    // to 18:00.
    val startTime = remember {
        mutableStateOf(existing?.startsAt?.toTime()?.withSecond(0)?.withNano(0) ?: LocalTime.of(18, 0))
    }
    // An end of 0 or below becomes null (no end). Only the time of day is kept, and the end date
    // is worked out again on save.
    val endTime = remember {
        mutableStateOf<LocalTime?>(existing?.endsAt?.takeIf { it > 0L }?.toTime())
    }
    val allDay = remember { mutableStateOf(existing?.allDay ?: false) }
    val showDatePicker = remember { mutableStateOf(false) }
    // Which time the picker edits: "end" for the end time, anything else for the start time.
    val timePickerField = remember { mutableStateOf<String?>(null) }
    val conversationMenuExpanded = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // The date picker shows while showDatePicker is true; ConfirmDateButton writes the date back
    // and clears it.
    if (showDatePicker.value) {
        // DatePicker works in UTC-midnight millis, so the local date is converted at UTC, not the
        // device zone. ConfirmDateButton converts back at UTC, which keeps the same calendar day
        // in any zone.
        val millis = date.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = millis)
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = { ConfirmDateButton(datePickerState, date, showDatePicker) },
            dismissButton = { CancelDateButton(showDatePicker) }
        ) {
            DatePickerContent(datePickerState)
        }
    }

    // A non-null field name opens the time picker for that field; confirming or cancelling sets it
    // back to null.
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
                TimeConfirmButton(timePickerState, field, startTime, endTime, timePickerField, colors)
            },
            dismissButton = { CancelTimeButton(timePickerField, colors) },
            text = { TimePickerContent(timePickerState) },
            containerColor = colors.surfaceElevated
        )
    }

    // The save button, title and form share the state holders created above, so edits in the form
    // are what the save builds its request from.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            saveEventButton(scope, existing, onDismiss, showDeleteConfirm, title, selectedConversationId, allDay, date, startTime, endTime, description, location, errorMessage, colors)
        },
        dismissButton = { cancelButton(onDismiss, colors) },
        title = { EventDialogTitle(existing, colors) },
        text = {
            EventEditorForm(conversationId, errorMessage, colors, conversations, selectedConversationId, conversationMenuExpanded, title, showDatePicker, date, allDay, timePickerField, startTime, endTime, location, description)
        },
        containerColor = colors.surfaceElevated
    )
}

/**
 * „Erstellen" bzw. „Speichern", erst mit Titel und Chat und nicht, während gespeichert wird.
 * Ganztägig beginnt um Mitternacht (Gerätezeitzone) und hat kein Ende (0). Ein Ende vor dem
 * Beginn liegt am Folgetag (22:00 – 01:30). Ein Fehler des Servers steht über dem Formular.
 */
@Composable
private fun saveEventButton(
    scope: CoroutineScope,
    existing: ChatEvent?,
    onDismiss: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
    title: MutableState<String>,
    selectedConversationId: MutableState<String?>,
    allDay: MutableState<Boolean>,
    date: MutableState<LocalDate>,
    startTime: MutableState<LocalTime>,
    endTime: MutableState<LocalTime?>,
    description: MutableState<String>,
    location: MutableState<String>,
    errorMessage: MutableState<String?>,
    colors: SaveChatColors,
) {
    // busy disables the button while a save runs; saveEvent resets it after success and failure
    // alike.
    val busy = remember { mutableStateOf(false) }
    // Local times are resolved in the device zone when the button is tapped. With start 22:00 and
    // end 01:30, the end is before the start and lands on the next day; an end of 23:00 or one
    // equal to the start stays on the same day. Text fields are trimmed for the request, and the
    // enable check uses isNotBlank, so a title of only spaces cannot be saved.
    TextButton(
        onClick = {
            val start = if (allDay.value) date.value.atStartOfDay(zone) else date.value.atTime(startTime.value).atZone(zone)
            val end = endTime.value?.takeIf { !allDay.value }
                ?.let { (if (it.isBefore(startTime.value)) date.value.plusDays(1) else date.value).atTime(it).atZone(zone) }
            val request = EventRequest(
                title = title.value.trim(),
                description = description.value.trim(),
                location = location.value.trim(),
                startsAt = start.toInstant().toEpochMilli(),
                endsAt = end?.toInstant()?.toEpochMilli() ?: 0L,
                allDay = allDay.value,
            )
            busy.value = true
            scope.launch { saveEvent(existing, request, selectedConversationId, onDismiss, errorMessage, busy) }
        },
        enabled = !busy.value && title.value.isNotBlank() && selectedConversationId.value != null,
    ) { Text(if (existing == null) "Erstellen" else "Speichern", color = colors.accent) }
}

@Composable
private fun cancelButton(onDismiss: () -> Unit, colors: SaveChatColors) {
    TextButton(onClick = onDismiss) { cancelTextButtonContent(colors) }
}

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
    // Keyed on the picker state, so the click lambda is rebuilt only when a new DatePickerState is
    // created.
    val onConfirm = remember(datePickerState) {
        {
            // With no selection, the date stays unchanged, but the picker still closes.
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
    // Remembered once; it only hides the date picker and keeps the date.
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
private fun TimePickerContent(timePickerState: TimePickerState) { TimePicker(state = timePickerState) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeConfirmButton(    timePickerState: TimePickerState,
    target: String,
    startTime: MutableState<LocalTime>,
    endTime: MutableState<LocalTime?>,
    activeTimePicker: MutableState<String?>,
    c: SaveChatColors,
) {
    val onConfirm = remember(timePickerState, target) {
        {
            // The picked time has zero seconds; it goes to the end only for "end" and otherwise to
            // the start, matching the button that opened the picker.
            val picked = LocalTime.of(timePickerState.hour, timePickerState.minute)
            if (target == "end") endTime.value = picked else startTime.value = picked
            // Clearing the field closes the time picker dialog.
            activeTimePicker.value = null
        }
    }
    TextButton(onClick = onConfirm) { Text("OK", color = c.accent) }
}

@Composable
private fun CancelTimeButton(activeTimePicker: MutableState<String?>, c: SaveChatColors) {
    // Closes the picker and leaves both times unchanged.
    val onCancel = remember { { activeTimePicker.value = null } }
    TextButton(onClick = onCancel) { Text("Abbrechen", color = c.textSecondary) }
}

@Composable
private fun EventDialogTitle(existing: ChatEvent?, c: SaveChatColors) {
    Text(if (existing == null) "Neuer Termin" else "Termin ändern", color = c.textPrimary)
}

@Composable
private fun RowScope.cancelTextButtonContent(colors: SaveChatColors) {
    Text("Abbrechen", color = colors.textSecondary)
}

/** Geburtstags-Zeile im Termin-Stil, Avatar rechts. */
@Composable
private fun BirthdayRow(user: User, day: LocalDate) {
    val colors = SaveChatTheme.colors
    val birthdayColor = Color(0xFFE5578A)
    // Null when the user has no birthday or birthdayYear gives no year.
    val birthYear = user.birthday?.let { birthdayYear(it) }
    // Age reached in the year of the shown day: birth year Y viewed in year Y + 35 gives "wird
    // 35".
    val age = birthYear?.let { day.year - it }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(birthdayColor.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_cake), null, Modifier.size(26.dp), tint = birthdayColor)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.displayName + " hat Geburtstag", style = MaterialTheme.typography.titleMedium, color = colors.textPrimary)
            // With no year, or an age of 0 or less, the line shows "ganztägig" instead of an age.
            Text(
                if (age != null && age > 0) "wird $age" else "ganztägig",
                style = MaterialTheme.typography.bodySmall, color = colors.textSecondary,
            )
        }
        // The avatar comes last, at the right edge of the row.
        Avatar(
            name = user.displayName,
            imageUrl = ServiceLocator.api.mediaUrl(user.avatarUrl),
            size = 34,
        )
    }
}

@Composable
private fun IconLine(@DrawableRes icon: Int, text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), null, Modifier.size(15.dp), tint = color)
        Spacer(Modifier.width(5.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = color)
    }
}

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
    // Returns the current list of the given state; reading it inside composition subscribes the
    // caller.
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

/**
 * Writing the state recomposes every composable that reads it.
 */
internal fun eventDetailDialogLambda108(
    state: MutableState<String>,
    value: String
): Unit {
    state.value = value
}

private fun currentConversations(
    state: State<List<Conversation>>
): List<Conversation> {
    // Current conversation list of the given state; EventEditorForm uses it to find the selected
    // chat.
    return state.value
}

private fun eventEditorDialogLambda139(
    state: MutableState<String>,
    value: String
): Unit {
    state.value = value
}

private fun setTitleText(
    state: MutableState<String>,
    value: String
): Unit {
    // Stores the title text; the form passes it already cut to 120 characters.
    state.value = value
}

private fun setLocationText(
    state: MutableState<String>,
    value: String
): Unit {
    // Stores the location text; the form passes it already cut to 200 characters.
    state.value = value
}

private fun setNoteText(
    state: MutableState<String>,
    value: String
): Unit {
    // Stores the note text; the form passes it already cut to 2000 characters.
    state.value = value
}

private fun eventEditorDialogLambda151(
    state: MutableState<LocalDate>,
    date: LocalDate
): Unit {
    state.value = date
}

private fun eventEditorDialogLambda154(
    state: MutableState<LocalTime>,
    time: LocalTime
): Unit {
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

/**
 * selected is passed as EventCard's own flag, which switches the card to white-on-dark colours.
 */
@Composable
internal fun eventCardLambda93(eventId: String, selected: Boolean) {
    EventCard(eventId, selected)
}

@Composable
internal fun eventDetailDialogLambda112(eventId: String, onDismiss: () -> Unit, onEdit: (String) -> Unit) {
    // onEdit is passed as onOpenChat, so it receives the event's conversation id when "Zum Chat"
    // is tapped.
    EventDetailDialog(eventId, onDismiss, onEdit)
}

@Composable
internal fun eventDetailDialogLambda134(eventId: String, onDismiss: () -> Unit, onEdit: (String) -> Unit) {
    EventDetailDialog(eventId, onDismiss, onEdit)
}

@Composable
internal fun eventEditorDialogLambda245(eventId: String, event: ChatEvent, date: LocalDate, onDismiss: () -> Unit) {
    // eventId fills the conversationId parameter: a non-null value hides the chat picker, and with
    // event set, saving calls update for that event.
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
    MonthGrid(month, date, marked, onPrevious, onNext, onToday, onDayClick)
}

@Composable
internal fun rsvpButtonsLambda98(event: ChatEvent, enabled: Boolean) {
    // enabled is passed as RsvpButtons' onDark, so it picks the white-on-dark colours.
    RsvpButtons(event, enabled)
}

@Composable
internal fun statusChipLambda76(status: String) {
    // The status is non-null here, so StatusChip's null check never returns early for these calls.
    StatusChip(status)
}

@Composable
internal fun statusChipLambda77(status: String) {
    StatusChip(status)
}

// Body of the event editor dialog's scrollable column:
// the error line, the conversation picker, the title, all-day toggle, time buttons, location and note.
@Composable
private fun EventEditorForm(fixedConversationId: String?, errorText: androidx.compose.runtime.MutableState<String?>, colors: SaveChatColors, conversations: androidx.compose.runtime.State<List<Conversation>>, selectedConversationId: androidx.compose.runtime.MutableState<String?>, menuExpanded: androidx.compose.runtime.MutableState<Boolean>, titleText: androidx.compose.runtime.MutableState<String>, showDatePicker: androidx.compose.runtime.MutableState<Boolean>, date: androidx.compose.runtime.MutableState<LocalDate>, allDay: androidx.compose.runtime.MutableState<Boolean>, timePickerField: androidx.compose.runtime.MutableState<String?>, startTime: androidx.compose.runtime.MutableState<LocalTime>, endTime: androidx.compose.runtime.MutableState<LocalTime?>, locationText: androidx.compose.runtime.MutableState<String>, noteText: androidx.compose.runtime.MutableState<String>): Unit {
        // Height is capped at 520 dp and the form scrolls, so the dialog buttons stay reachable
        // with a long note.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The save error is read once here and shown above every field.
            val err = errorText.value
            if (err != null) {
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Kontakt
            if (fixedConversationId == null) {
                // The picker shows the selected chat's peer.displayName, or "auswählen" while no
                // chat is chosen.
                Box {
                    val conversation = currentConversations(conversations)
                        .firstOrNull { it.id == selectedConversationId.value }
                    OutlinedButton(
                        onClick = { menuExpanded.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Chat: ${conversation?.peer?.displayName ?: "auswählen"}", color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // sortedWith is stable, so groups and direct chats each keep their repository
                    // order.
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false },
                        containerColor = colors.surfaceElevated,
                    ) {
                        // The menu content gets both selectedConversationId and menuExpanded, so a
                        // pick can update the selection and the menu's open state together.
                        // Gruppen zuerst, je mit Gruppen- oder Personen-Symbol.
                        for (conv in conversations.value.sortedWith(ConversationGroupComparator())) DropdownMenuItem(
                            text = { Text(conv.peer.displayName, color = colors.textPrimary) },
                            leadingIcon = { Icon(painterResource(if (conv.isGroup) R.drawable.ic_contacts else R.drawable.ic_person), null, Modifier.size(18.dp)) },
                            onClick = { selectedConversationId.value = conv.id; menuExpanded.value = false },
                        )
                    }
                }
            }

            // Titel
            SaveChatTextField(
                value = titleText.value,
                onValueChange = { setTitleText(titleText, it.take(120)) },
                label = "Was?",
                placeholder = "z. B. Grillen bei Ben",
            )

            // Datum
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Opens the date picker dialog held in EventEditorDialog.
                OutlinedButton(
                    onClick = { showDatePicker.value = true },
                    modifier = Modifier.weight(1f),
                ) {
                    // The date is shown with the year, unlike the list and card labels.
                    Text(date.value.format(DateTimeFormatter.ofPattern("EEE, d. MMM yyyy", DE)), color = colors.textPrimary)
                }
            }

            // Ganztägig-Toggle
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                // Turning all-day on hides the time buttons but keeps the chosen times, so turning
                // it off restores them; saving ignores them while it is on.
                Checkbox(
                    checked = allDay.value,
                    onCheckedChange = { allDay.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = colors.accent),
                )
                Text("Ganztägig", color = colors.textPrimary)
            }

            if (!allDay.value) {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Setting the field name opens the time picker in EventEditorDialog for the
                    // start.
                    OutlinedButton(
                        onClick = { timePickerField.value = "start" },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Beginn ${startTime.value.format(DateTimeFormatter.ofPattern("HH:mm"))}", color = colors.textPrimary)
                    }
                    OutlinedButton(
                        onClick = { timePickerField.value = "end" },
                        modifier = Modifier.weight(1f),
                    ) {
                        // Without an end, the button reads "Ende (optional)"; once set, an end
                        // cannot be cleared from this form.
                        Text(endTime.value?.let { "Ende ${it.format(DateTimeFormatter.ofPattern("HH:mm"))}" } ?: "Ende (optional)", color = colors.textPrimary)
                    }
                }
            }

            // Ort
            SaveChatTextField(
                value = locationText.value,
                onValueChange = { setLocationText(locationText, it.take(200)) },
                label = "Wo? (optional)",
            )
            // Notiz
            SaveChatTextField(
                value = noteText.value,
                onValueChange = { setNoteText(noteText, it.take(2000)) },
                label = "Notiz (optional)",
                singleLine = false,
            )
        }
}

/**
 * Implements a suspend function type, so launchCancelEvent can call it like a lambda with the
 * coroutine's scope.
 */
internal class CancelEventAction(
    private val event: ChatEvent,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only a failure writes error; on success, an earlier message stays as it was.
        runCatching {
            ServiceLocator.events.cancel(event.id)
        }.onFailure {
            error.value = it.readable()
        }
    }
}

private suspend fun saveEvent(
    existing: ChatEvent?,
    request: EventRequest,
    chatId: MutableState<String?>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // The "!!" relies on the save button being enabled only with a chat selected. An update
        // goes by event id, and the request carries no conversation.
        if (existing == null)
            ServiceLocator.events.create(chatId.value!!, request)
        else ServiceLocator.events.update(existing.id, request)
    }.onSuccess { onDismiss() }.onFailure {
        // The readable text is the server message of an ApiException, or the no-connection hint
        // otherwise.
        error.value = it.readable()
    }
    // Reset after either outcome; after success, onDismiss has already closed the dialog.
    busy.value = false
}

private suspend fun sendRsvp(event: ChatEvent, status: String) {
    // A failure is passed on to the caller, which shows it.
    ServiceLocator.events.rsvp(event.id, status)
}

// Group conversations sort before direct chats.
private class ConversationGroupComparator : Comparator<Conversation> {
    /**
     * compareValues puts false before true, so swapping a and b puts groups first; two groups, or
     * two direct chats, compare equal.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.isGroup, a.isGroup)
}

