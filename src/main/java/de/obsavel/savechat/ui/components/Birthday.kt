/*
 * Birthdays are kept as "MM-TT" or "YYYY-MM-TT" strings, which these helpers parse into month, day
 * and optional year and render as German text. The dialog parses the stored string to seed a date
 * picker, then turns the picked date back into one of the two string forms, depending on a
 * checkbox, and hands it to the caller.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** True, wenn der Geburtstag [birthday] (`MM-TT`) auf [today] fällt. */
fun birthdayToday(birthday: String?, today: LocalDate = LocalDate.now()): Boolean =
    birthday != null && birthday.endsWith("%02d-%02d".format(today.monthValue, today.dayOfMonth))

/** Zerlegt den Geburtstag in (Monat, Tag) — unterstützt sowohl `MM-TT` als auch `YYYY-MM-TT`. */
fun birthdayMonthDay(birthday: String): Pair<Int, Int>? {
    // Example: "1990-07-17" splits into three parts and "07-17" into two; any other count, or a
    // part that is not a number, gives null.
    val p = birthday.split('-')
    return when (p.size) {
        // YYYY-MM-TT (drei Segmente: [YYYY, MM, TT])
        3 -> p[1].toIntOrNull()?.let { month -> p[2].toIntOrNull()?.let { day -> month to day } }
        // MM-TT (zwei Segmente: [MM, TT])
        2 -> p[0].toIntOrNull()?.let { month -> p[1].toIntOrNull()?.let { day -> month to day } }
        else  -> null
    }
}

/** Extrahiert das Geburtsjahr aus dem Geburtstag, falls in `YYYY-MM-TT`-Format gespeichert. */
fun birthdayYear(birthday: String): Int? =
    if (birthday.length == 10) birthday.substring(0, 4).toIntOrNull() else null

/** "MM-TT" → "TT. Monatsname" z.B. "17. Juli", mit Jahr angehängt, falls vorhanden */
fun formatBirthday(birthday: String): String {
    // A string that does not parse is shown unchanged instead of failing.
    val (month, day) = birthdayMonthDay(birthday) ?: return birthday
    // The fixed year 2000 is a leap year, so "02-29" still builds a date; only day and month name
    // are printed.
    val name = LocalDate.of(2000, month, day).format(DateTimeFormatter.ofPattern("d. MMMM", Locale.GERMANY))
    // "1990-07-17" becomes "17. Juli 1990", while "07-17" stays "17. Juli".
    return birthdayYear(birthday)?.let { "$name $it" } ?: name
}

/** Material3-Datumsauswahl für den Geburtstag. Optionales „Jahr anzeigen“-Flag für Altersanzeige. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BirthdayDialog(
    current: String?,
    onSave: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = SaveChatTheme.colors

    // Ausgangsdatum: bestehender Geburtstag oder 1. Januar
    val initialDate = current?.let { bday ->
        birthdayMonthDay(bday)?.let { (m, d) ->
            LocalDate.of(birthdayYear(bday) ?: 2000, m, d)
        }
    } ?: LocalDate.of(2000, 1, 1)

    // The picker works in UTC epoch milliseconds, so 2000-07-17 is passed as 963792000000.
    // Converting back in UTC on save keeps the same calendar day.
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialDate
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // The checkbox starts ticked only when the stored value has a four-digit year, that is, when
    // it is 10 characters long.
    var showYear by remember { mutableStateOf(current != null && birthdayYear(current) != null) }

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val ms = pickerState.selectedDateMillis
                if (ms != null) {
                    // If no date is selected, "Speichern" does nothing.
                    val date = Instant.ofEpochMilli(ms)
                        .atZone(ZoneOffset.UTC).toLocalDate()
                    // Example: 17 July 1990 is saved as "1990-07-17" when the box is ticked,
                    // otherwise as "07-17", which drops the year.
                    val str = if (showYear) date.toString()           // YYYY-MM-TT
                              else "%02d-%02d".format(date.monthValue, date.dayOfMonth) // MM-TT
                    // Confirming only calls onSave; closing the dialog is left to the caller.
                    onSave(str)
                }
            }) { Text("Speichern") }
        },
        dismissButton = {
            Row {
                // "Entfernen" appears only when a birthday already exists, and it clears the
                // birthday by passing null.
                if (current != null) {
                    TextButton(onClick = { onSave(null) }) { Text("Entfernen") }
                }
                TextButton(onClick = onDismiss) { Text("Abbrechen") }
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Hiding the mode toggle keeps the picker in calendar mode, with no text input.
            DatePicker(state = pickerState, showModeToggle = false)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = showYear,
                    onCheckedChange = { showYear = it },
                    colors = CheckboxDefaults.colors(checkedColor = colors.accent),
                )
                Text("Jahr anzeigen (Freunde sehen dann dein Alter)")
            }
        }
    }
}
