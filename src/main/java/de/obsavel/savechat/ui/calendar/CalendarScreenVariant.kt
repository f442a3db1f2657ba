/*
 * Builds a scrollable calendar screen in Compose: a header with an add button, a month grid, the
 * selected day's birthdays and events, and an upcoming list. Event lists come from EventViewModel
 * flows and birthdays from UserViewModel, each collected as Compose state. Remembered local state
 * holds the visible month, the selected date and whether the create dialog is open. Each
 * recomposition groups events by date, and the grid markers, the day section and the upcoming
 * section are all derived from that grouping and the selected date. New events go from
 * CreateEventDialog to viewModel.createTimelineEvent.
 */
package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.theme.LocalSaveChatColors
import java.time.LocalDate
import java.time.YearMonth

/**
 * Stateful entry point; its view models default to Hilt-provided instances, so callers only pass
 * them to substitute others.
 */
@Composable
fun CalendarScreen(
    onEventClick: (String) -> Unit,
    viewModel: EventViewModel = hiltViewModel(),
    userViewModel: UserViewModel = hiltViewModel(),
) {
    val colors = LocalSaveChatColors.current
    val events by viewModel.calendarEvents.collectAsState()
    val upcoming by viewModel.upcomingEvents.collectAsState()
    val birthdays by userViewModel.birthdays.collectAsState()
    var showEventDialog by remember { mutableStateOf(false) }
    // Starts at the current month and changes through the grid arrows, the today action and a
    // birthday card tap.
    var visibleMonth by remember { mutableStateOf(YearMonth.now()) }
    // Drives the day section, the heading text and the initial date of the create dialog.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var selectedEvent by remember { mutableStateOf<ChatEvent?>(null) }

    // Users whose birthday falls on the given day of the year.
    fun birthdaysOn(date: LocalDate): List<User> = birthdays.filter { user ->
        val birthday = runCatching { LocalDate.parse(user.birthday) }.getOrNull()
        // Only month and day are compared, so a birthday of 1990-03-15 matches 2025-03-15, and a
        // Feb 29 birthday matches only in leap years. Strings that fail to parse become null
        // through runCatching and are skipped rather than throwing.
        birthday != null && birthday.month == date.month && birthday.dayOfMonth == date.dayOfMonth
    }

    // Recomputed on every recomposition; each day's list is sorted by the time text, so order is
    // string order, e.g. "09:30" before "14:00".
    val byDate = events.groupBy { toDate(it.startsAt) }.mapValues { (_, list) -> list.sortedBy { it.time } }
    // Merged with the grouped dates for the grid, so days that have only upcoming events still get
    // a marker.
    val upcomingEventDates = upcoming.map { toDate(it.startsAt) }.toSet()

    // The 88 dp bottom padding plus the final spacer keep the last cards clear of whatever
    // overlaps the bottom of the screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.background),
        contentPadding = PaddingValues(bottom = 88.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Kalender", Modifier.weight(1f), color = colors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                // Only opens the dialog; the event itself is created in the dialog's onCreate
                // callback below.
                Box(
                    modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(colors.accent).clickable { showEventDialog = true },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, contentDescription = "Neuer Termin", tint = Color.White, modifier = Modifier.size(20.dp)) }
            }
        }
        item {
            MonthGrid(
                month = visibleMonth,
                selectedDate = selectedDate,
                eventDates = byDate.keys + upcomingEventDates,
                onPreviousMonth = { visibleMonth = visibleMonth.minusMonths(1) },
                onNextMonth = { visibleMonth = visibleMonth.plusMonths(1) },
                onToday = {
                    visibleMonth = YearMonth.now()
                    selectedDate = LocalDate.now()
                },
                onDateSelected = { selectedDate = it },
            )
        }
        item {
            Text(
                text = selectedDate.toString(),
                modifier = Modifier.padding(horizontal = 20.dp),
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // Days without a key in the grouping yield an empty list instead of null.
        val dayEvents = byDate[selectedDate].orEmpty()
        val dayBirthdays = birthdaysOn(selectedDate)

        // The "birthday-" prefix keeps these keys apart from event keys in the same LazyColumn,
        // where duplicate keys would throw.
        items(items = dayBirthdays, key = { "birthday-${it.uid}" }) { user ->
            BirthdayCard(
                name = user.displayName.ifBlank { user.username.ifBlank { user.uid } },
                age = user.age,
                onClick = { visibleMonth = YearMonth.from(selectedDate) },
            )
        }
        // The placeholder appears only when the day has neither birthdays nor events.
        if (dayEvents.isEmpty() && dayBirthdays.isEmpty()) {
            item {
                Text(
                    text = "Keine Termine an diesem Tag",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        items(items = dayEvents, key = { it.id }) { event ->
            TimelineEventCard(event = event, onClick = { selectedEvent = event })
        }
        // Drops events on the selected day, which are already listed above, and events that
        // started more than an hour (3,600,000 ms) ago. For example, at 10:00 an event starting at
        // 09:30 stays and one at 08:30 is dropped. At most the first 20 remaining events, in flow
        // order, are kept.
        val upcomingWithoutDay = upcoming.filter { toDate(it.startsAt) != selectedDate && it.startsAt >= System.currentTimeMillis() - 3_600_000L }.take(20)
        if (upcomingWithoutDay.isNotEmpty()) {
            item {
                Text(
                    text = "Demnächst",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The "upcoming-" prefix keeps these keys distinct from the plain event ids used for
            // the day cards.
            items(items = upcomingWithoutDay, key = { "upcoming-${it.id}" }) { event ->
                UpcomingEventCard(event) { selectedEvent = event }
            }
        }
        // Extra trailing space after the last item, on top of the content padding.
        item { Spacer(modifier = Modifier.height(96.dp)) }
    }
    if (showEventDialog) {
        CreateEventDialog(
            initialDate = selectedDate,
            onDismiss = { showEventDialog = false },
            onCreate = { title, type, status, startsAt, repeat, host, category ->
                val finalTitle = title.ifBlank { type.title }
                showEventDialog = false
                viewModel.createTimelineEvent(finalTitle, status, status, type, startsAt, repeat, host, category)
            },
        )
    }
}

/**
 * Birthday row; the age line is rendered only when age is non-null, and the whole card is
 * clickable.
 */
@Composable
private fun BirthdayCard(
    name: String,
    age: Int?,
    onClick: () -> Unit,
) {
    val colors = LocalSaveChatColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(colors.accentSoft),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Favorite, contentDescription = null, tint = colors.accent, modifier = Modifier.size(18.dp)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = "$name hat Geburtstag", color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            if (age != null) {
                Text(text = "$age Jahre", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = "öffnen", tint = colors.textTertiary, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun TimelineEventCard(
    event: ChatEvent,
    onClick: () -> Unit,
) {
    val colors = LocalSaveChatColors.current
    // The type string picks the accent color; any type not listed, including an empty one, falls
    // back to green.
    val accent = when (event.type) {
        "poll" -> colors.blue
        "birthday" -> colors.accent
        "announcement" -> colors.orange
        "calendar" -> colors.purple
        else -> colors.green
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed 52 dp badge showing the time above a short date, tinted with the accent at 14 %
        // alpha.
        Column(
            modifier = Modifier
                .width(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(accent.copy(alpha = 0.14f))
                .padding(vertical = 9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(event.time, color = accent, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            Text(text = eventDateShort(event.startsAt), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = event.title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank status is shown as "Ganztägig".
            Text(text = event.status.ifBlank { "Ganztägig" }, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            // The type label is drawn in the same accent color as the time badge.
            Text(text = eventTypeLabel(event.type), color = accent, style = MaterialTheme.typography.labelMedium)
        }
    }
}
