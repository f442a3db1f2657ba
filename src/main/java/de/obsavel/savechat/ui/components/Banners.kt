/*
 * Shows tinted message rows for errors, notices and server maintenance, plus a full-width amber
 * maintenance strip for the top of the screen. Each public entry point draws nothing when its
 * input is null or maintenance is off. Otherwise it hands text, icon and colour to the shared
 * private Banner row. Both maintenance views take their wording from maintenanceText, so the note
 * and the bar always read the same.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import de.obsavel.savechat.data.model.MaintenanceInfo
import de.obsavel.savechat.ui.theme.SaveChatTheme
import de.obsavel.savechat.ui.theme.WarningAmber

/** Fehlermeldung als getönte Zeile; ohne Meldung (null) erscheint nichts. */
@Composable
fun ErrorBanner(message: String?, modifier: Modifier = Modifier) {
    if (message != null) Banner(message, Icons.Filled.Warning, MaterialTheme.colorScheme.error, modifier)
}

/** Hinweis in Akzentfarbe; ohne Text (null) erscheint nichts. */
@Composable
fun NoticeBanner(text: String?, modifier: Modifier = Modifier) {
    if (text != null) Banner(text, Icons.Filled.Info, SaveChatTheme.colors.accent, modifier)
}

/** Wartungshinweis auf Anmelde- und Registrierungsseite, nur während einer Wartung. */
@Composable
fun MaintenanceNote(info: MaintenanceInfo, modifier: Modifier = Modifier) {
    if (!info.enabled) return
    // The 16 dp bottom gap is appended after the caller's modifier, so it always separates the
    // note from the content below.
    Banner(maintenanceText(info), Icons.Filled.Warning, WarningAmber, modifier.padding(bottom = 16.dp))
}

/** Wartungsleiste oben über der App (Scaffold-topBar), nur während einer Wartung. */
@Composable
fun MaintenanceBar(info: MaintenanceInfo) {
    if (!info.enabled) return
    // The amber background is applied before the status-bar inset padding, so the colour also
    // fills the area behind the status bar while the text stays below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(WarningAmber)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = Color.Black)
        Spacer(Modifier.width(10.dp))
        Text(maintenanceText(info), color = Color.Black, style = MaterialTheme.typography.bodySmall)
    }
}

private fun maintenanceText(info: MaintenanceInfo): String {
    // A blank or whitespace-only message falls back to the built-in German default text.
    val text = info.message.ifBlank { "Der Server wird gerade gewartet. Manches geht vielleicht nicht." }
    // A value of zero or less means no expected end, and the text is returned without a time.
    if (info.until <= 0L) return text
    // until is read as epoch milliseconds and formatted in the device's time zone as day, month,
    // hour and minute, with no year. A new formatter is created on every call.
    return "$text (voraussichtlich bis ${SimpleDateFormat("dd.MM., HH:mm", Locale.GERMANY).format(Date(info.until))} Uhr)"
}

@Composable
private fun Banner(text: String, icon: ImageVector, tint: Color, modifier: Modifier) {
    // The background is the tint at 14 % opacity while the icon keeps the full tint. One colour
    // therefore gives both the soft fill and the strong accent.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tint.copy(alpha = 0.14f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        Text(text, color = SaveChatTheme.colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
