package de.obsavel.savechat.ui.calendar

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.birthdayYear
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.LocalDate

@Composable
private fun RowScope.cancelTextButtonContent(colors: SaveChatColors) {
    Text("Abbrechen", color = colors.textSecondary)
}

/** Geburtstags-Zeile im Termin-Stil, Avatar rechts. */
@Composable
private fun BirthdayRow(user: User, day: LocalDate) {
    val colors = SaveChatTheme.colors
    // One colour serves both the icon tint and the faint tile background.
    val bcolor = Color(0xFFE5578A)
    val by = user.birthday?.let { birthdayYear(it) }
    // Age is the shown day's year minus the birth year, e.g. 2025 − 1990 gives "wird 35". It stays
    // null when the user has no birthday or no year can be derived.
    val age = by?.let { day.year - it }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(bcolor.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_cake), null, Modifier.size(26.dp), tint = bcolor)
        }
        Spacer(Modifier.width(12.dp))
        // Weight makes the text take the remaining width, which keeps the avatar pinned to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(user.displayName + " hat Geburtstag", style = MaterialTheme.typography.titleMedium, color = colors.textPrimary)
            // A zero or negative age, when the birth year is not before the shown year, falls back
            // to "ganztägig" rather than "wird 0".
            Text(
                if (age != null && age > 0) "wird $age" else "ganztägig",
                style = MaterialTheme.typography.bodySmall, color = colors.textSecondary,
            )
        }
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
