package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.theme.SaveChatColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Item content and key helpers for the calendar's lazy list: date header, empty-day text,
// upcoming header, and the stable keys for users and events.
private val DE = Locale.GERMANY
/**
 * Prints full German weekday and month names, with no year.
 */
private val DATE_FMT = DateTimeFormatter.ofPattern("EEEE, d. MMMM", DE)

@Composable
private fun LazyItemScope.dateHeader(colors: SaveChatColors, state: MutableState<LocalDate>) {
    // Reading state.value here makes the header recompose when the date changes.
    Text(
        text = state.value.format(DATE_FMT),
        color = colors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 12.dp, bottom = 6.dp),
    )
}

@Composable
private fun LazyItemScope.emptyEventsText(colors: SaveChatColors) {
    Text(
        text = "Keine Termine an diesem Tag.",
        color = colors.textSecondary,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    )
}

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
 * Each kind gets its own prefix, so an event listed both on the chosen day and under upcoming gets
 * two distinct keys, e.g. id 7 gives "d7" and "u7". LazyColumn rejects duplicate keys.
 */
private fun eventKey(it: ChatEvent) = "d${it.id}"
private fun upcomingKey(it: ChatEvent) = "u${it.id}"
