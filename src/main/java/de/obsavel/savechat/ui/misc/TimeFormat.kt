/*
 * Turns epoch milliseconds into short German labels for lists, message times, day separators and
 * last-seen text. formatListTime picks the label by comparing the calendar year and day with today
 * and yesterday, then by elapsed whole days. The other functions reuse it and detect the same-day
 * case by the colon in its HH:mm result.
 */
package de.obsavel.savechat.ui.misc

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private val timeFmt = SimpleDateFormat("HH:mm", Locale.GERMANY)
private val dateFmt = SimpleDateFormat("dd.MM.yy", Locale.GERMANY)
private val weekdayFmt = SimpleDateFormat("EEEE", Locale.GERMANY)

/** Kurze relative Zeit: Uhrzeit, „Gestern", Wochentag oder Datum. */
fun formatListTime(millis: Long): String {
    // Zero or negative times give an empty string, which formatDayHeader passes through unchanged.
    if (millis <= 0L) return ""
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = millis }
    val sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    if (sameDay) return timeFmt.format(Date(millis))

    // Subtracting one day through Calendar crosses year boundaries, so on 1 January yesterday is
    // 31 December.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
        yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    ) return "Gestern"

    // This is integer division, so a time 3.5 days ago gives 3 and shows the weekday, while 7 or
    // more days shows dd.MM.yy. A future time on another day gives a negative count and also a
    // weekday.
    val days = (now.timeInMillis - millis) / (24L * 60L * 60L * 1000L)
    if (days < 7) return weekdayFmt.format(Date(millis))
    return dateFmt.format(Date(millis))
}

/** Uhrzeit im Format HH:mm. */
fun formatMessageTime(millis: Long): String = timeFmt.format(Date(millis))

/** Tages-Trenner: „Heute", „Gestern", Wochentag oder Datum. */
fun formatDayHeader(millis: Long): String = formatListTime(millis).let {
    // For example, "14:32" becomes "Heute", while "Gestern" or a date stays as it is.
    if (it.contains(":")) "Heute" else it
}

/** Kontakt-Detaillabel, z. B. „zuletzt online heute, 14:32". */
fun formatLastSeen(millis: Long): String {
    if (millis <= 0L) return ""
    val day = formatListTime(millis)
    return if (day.contains(":")) "zuletzt online heute, ${formatMessageTime(millis)}"
    else "zuletzt online $day, ${formatMessageTime(millis)}"
}
