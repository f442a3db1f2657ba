/*
 * Builds the profile header pieces: a cover with an overlapping avatar and status bubble, a dialog
 * for setting the current mood with a duration, tiles for key figures, and a scrollable badge
 * strip with a detail dialog. ProfileCover places ProfileStatusBubble beside the avatar, and the
 * bubble formats the mood's remaining time through moodRemaining. The mood dialog keeps its edits
 * in local remembered state and hands the trimmed result to onSave, so the caller persists the
 * mood and passes the updated User back in. The badge strip keeps the tapped badge in state and
 * shows a dialog while that state is non-null.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs

import coil.compose.AsyncImage

import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.BadgeView
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Kuratierte Status-Vorschläge — Ein-Tipp-Set für den Gerade-Status. */
private val MoodPresets = listOf(
    "🏖️" to "Im Urlaub",
    "💼" to "Bei der Arbeit",
    "📚" to "Am Lernen",
    "🎮" to "Am Zocken",
    "🏋️" to "Beim Sport",
    "🤒" to "Krank",
    "✈️" to "Unterwegs",
    "😴" to "Schlafe",
    "🎉" to "Am Feiern",
    "🎧" to "Höre Musik",
)

/**
 * Cover mit Profilbild und Status-Blase darunter.
 *
 * Fehlt ein Coverbild, steht an dessen Stelle ein Verlauf in Akzentfarben
 * (abhängig vom Namen) mit dezenten Kreisen.
 */
@Composable
fun ProfileCover(
    user: User?,
    name: String,
    avatarSize: Int = 112,
    onAvatarClick: (() -> Unit)? = null,
    /** Tap auf die Status-Blase (Gerade-Status bearbeiten). */
    onMoodClick: (() -> Unit)? = null,
    topBar: @Composable RowScope.() -> Unit = {},
    /** Inhalt über dem Cover (etwa ein Editor-Knopf). */
    coverAction: (@Composable BoxScope.() -> Unit)? = null,
) {
    val colors = SaveChatTheme.colors
    val gradients = listOf(
        Color(0xFF2E7DFF) to Color(0xFF7C5CFF),
        Color(0xFF00B8A9) to Color(0xFF2E7DFF),
        Color(0xFFF2708B) to Color(0xFFFF9F45),
        Color(0xFF7C5CFF) to Color(0xFFD6409F),
        Color(0xFF3EC46D) to Color(0xFF00B8A9),
        Color(0xFFFF9F45) to Color(0xFFE5484D),
    )
    // The same name always picks the same gradient: the name's hash modulo the six pairs gives the
    // index, so a hash of 13 gives 13 % 6 = 1, the teal-to-blue pair.
    val grad = gradients[abs(name.hashCode()) % gradients.size]
    val coverHeight = 190.dp

    // Cover mit fester Höhe; die Zeile aus Profilbild und Statusblase
    // überlappt dessen unteren Rand. Das runde Bild steht links, der Status
    // rechts daneben.
    Box(modifier = Modifier.fillMaxWidth()) {
        // Children of this box are drawn in order: image or fallback circles first, then the
        // darkening scrim, then the top bar, then the optional cover action, so later layers sit
        // on top of earlier ones.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight)
                .background(Brush.linearGradient(listOf(grad.first, grad.second))),
        ) {
            // When this yields null, for example with no user or no cover URL, the gradient stays
            // visible and the two decorative circles are drawn instead of an image.
            val cover = ServiceLocator.api.mediaUrl(user?.coverUrl)
            if (cover != null) {
                AsyncImage(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // Dezentes Bildmotiv: ein großer und ein kleiner Kreis.
                Box(
                    Modifier
                        .size(180.dp)
                        .offset(x = (-40).dp, y = (-60).dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.10f)),
                )
                // This circle is aligned to the bottom-right corner and pushed 30dp further out,
                // so only part of it shows inside the cover.
                Box(
                    Modifier
                        .size(120.dp)
                        .align(Alignment.BottomEnd)
                        .offset(x = 30.dp, y = 30.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.12f)),
                )
            }
            // Nach unten in den Sheet-Hintergrund überblenden; oben Kontrast für Leisten.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.35f),
                            0.35f to Color.Transparent,
                            1f to colors.background.copy(alpha = 0.55f),
                        ),
                    ),
            )
            // The status-bar inset padding keeps the caller's top bar controls below the system
            // status bar, since the cover starts at the very top of the screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                topBar()
            }
            // The action receives this BoxScope, so it can align itself within the cover area, for
            // example to a corner.
            coverAction?.invoke(this)
        }
        // The top padding lets the row start half an avatar above the cover's bottom edge: with
        // the default 112dp avatar it begins at 190 − 56 = 134dp, so the 120dp backing circle
        // straddles the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = coverHeight - (avatarSize / 2).dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Der Sheet-Hintergrund dahinter „stanzt" einen Ausschnitt — so überschneidet
            // das Profilbild das Cover ohne transparentes PNG.
            Box(
                Modifier
                    .size((avatarSize + 8).dp)
                    .clip(CircleShape)
                    .background(colors.background)
                    .then(if (onAvatarClick != null) Modifier.clickable(onClick = onAvatarClick) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar is 8dp smaller than its backing circle, leaving a 4dp ring of
                // background color that separates it from the cover.
                Avatar(
                    name = name,
                    url = ServiceLocator.api.mediaUrl(user?.avatarUrl),
                    sizeDp = avatarSize,
                )
            }
            // Centering the bubble vertically within the row puts it beside the middle of the
            // avatar instead of at the row's top.
            ProfileStatusBubble(
                user,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .widthIn(max = 280.dp),
                onMoodClick = onMoodClick,
            )
        }
    }
}

/**
 * Status-Blase neben dem Profilbild: ein kleiner Zipfel zeigt auf das Bild.
 * Oben der freie Status-Freitext, darunter die Gerade-Status-Zeile
 * (Tipp = bearbeiten) mit ihrer Restlaufzeit.
 */
@Composable
private fun ProfileStatusBubble(
    user: User?,
    modifier: Modifier,
    onMoodClick: (() -> Unit)?,
) {
    // Blank strings count as absent, so an empty mood or status does not create an empty section
    // in the bubble.
    val mood = user?.moodText?.takeIf { it.isNotBlank() }
    val status = user?.status?.takeIf { it.isNotBlank() }
    // With no text to show and no way to edit, the bubble is skipped entirely; with only
    // onMoodClick set, it still appears so the user can add a mood.
    if (mood == null && status == null && onMoodClick == null) return
    val colors = SaveChatTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .drawBehind {
                // Kleiner Zipfel, der auf das Profilbild links zeigt.
                val y = 19.dp.toPx()
                // The tail is centered 19dp from the top, which roughly matches the middle of the
                // first text line given the 8dp vertical padding.
                val half = 6.dp.toPx()
                // The triangle starts 1dp inside the bubble and reaches 6dp to the left of it; the
                // extra 1dp overlaps the border so no gap shows where the tail meets the body.
                val tail = Path().apply {
                    moveTo(1.dp.toPx(), y - half)
                    lineTo(-half, y)
                    lineTo(1.dp.toPx(), y + half)
                    close()
                }
                // drawBehind comes before clip in the chain, so the tail drawn at negative x is
                // not cut off by the rounded clip that follows.
                drawPath(tail, colors.surfaceElevated)
            }
            .clip(shape)
            .background(colors.surfaceElevated)
            .border(1.dp, colors.outline, shape),
    ) {
        // Freier Status-Freitext.
        if (status != null) {
            Text(
                status,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Gerade-Status (Emoji + Text) — eigener Kartenteil.
        if (mood != null || onMoodClick != null) {
            // The divider appears only when both parts are present, separating the free status
            // text from the mood row.
            if (status != null) HorizontalDivider(color = colors.outline)
            // The click modifier comes before the minimum size and padding, so the whole padded
            // row, at least 48dp tall when editable, is the touch target.
            Row(
                modifier = Modifier
                    .then(
                        if (onMoodClick != null) {
                            Modifier.clickable(
                                onClickLabel = "Gerade-Status bearbeiten",
                                role = Role.Button,
                                onClick = onMoodClick,
                            )
                        } else {
                            Modifier
                        },
                    )
                    .defaultMinSize(minHeight = if (onMoodClick != null) 48.dp else 0.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An emoji is shown only alongside an actual mood text; a stale emoji without text
                // falls back to the mood icon, as does the empty prompt row.
                if (mood != null && user?.moodEmoji != null) {
                    Text(user.moodEmoji, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Ohne Emoji: kleines Symbol an dessen Stelle.
                    Icon(
                        painterResource(R.drawable.ic_mood),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accent,
                    )
                }
                Column {
                    // Without a mood this row turns into an invitation to set one, which is
                    // reachable here only when onMoodClick is set.
                    Text(
                        if (mood != null) mood else "Gerade-Status setzen",
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    if (mood != null) {
                        // A missing expiry becomes 0, which moodRemaining turns into null, so
                        // moods without a time limit show no remaining-time line.
                        val remaining = moodRemaining(user?.moodUntil ?: 0L)
                        if (remaining != null) {
                            Text(
                                remaining,
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Restlaufzeit des Gerade-Status in groben Schritten („noch 2 Std.", „noch 3 Tage") —
 *  null ohne Ablaufzeit (moodUntil <= 0). */
fun moodRemaining(until: Long): String? {
    // Zero or negative means the mood has no expiry, matching the dialog's 0-hour option.
    if (until <= 0) return null
    // Minutes are truncated toward zero and raised to at least 1, so an already passed expiry
    // still reads "noch 1 Min." instead of zero or a negative number.
    val totalMinutes = ((until - System.currentTimeMillis()) / 60_000L).coerceAtLeast(1)
    // Hours are used up to 47 hours 59 minutes and days from 48 hours on, both truncated: 90
    // minutes gives "noch 1 Std.", 2879 minutes gives "noch 47 Std.", and 2880 minutes gives "noch
    // 2 Tage".
    return when {
        totalMinutes < 60 -> "noch $totalMinutes Min."
        totalMinutes < 60 * 48 -> "noch ${totalMinutes / 60} Std."
        else -> "noch ${totalMinutes / (60 * 24)} Tage"
    }
}

/** Dialog „Gerade-Status setzen": Ein-Tipp-Vorschläge oder frei,
 *  mit kuratierten Dauer-Optionen (Default 4 h). */
@Composable
fun MoodDialog(
    user: User?,
    onDismiss: () -> Unit,
    onSave: (text: String, emoji: String?, durationHours: Int) -> Unit,
) {
    val colors = SaveChatTheme.colors
    // remember has no key, so the fields are taken from the user only when the dialog first
    // appears; later changes to user do not reset what is being typed.
    var emoji by remember { mutableStateOf(user?.moodEmoji ?: "") }
    var text by remember { mutableStateOf(user?.moodText ?: "") }
    // The duration always starts at 4 hours, even when an existing mood had a different duration.
    var hours by remember { mutableIntStateOf(4) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(text.trim(), emoji.trim().ifBlank { null }, hours) },
                enabled = text.isNotBlank(),
            ) { Text("Setzen", color = colors.accent) }
        },
        dismissButton = {
            Row {
                // Clearing is offered only when the user already has a mood text; it reports an
                // empty text, no emoji and duration 0 through the same onSave callback.
                if (user?.moodText != null) {
                    TextButton(onClick = { onSave("", null, 0) }) {
                        Text("Status löschen")
                    }
                }
                TextButton(onClick = onDismiss) { Text("Abbrechen", color = colors.textSecondary) }
            }
        },
        title = { Text("Was machst du gerade?", color = colors.textPrimary) },
        text = {
            Column {
                // Dauer in kuratierten Stufen: 1 h / 4 h / heute / 1 Woche / unbegrenzt (0).
                val durations = listOf(1 to "1 Std.", 4 to "4 Std.", 24 to "Heute", 24 * 7 to "1 Woche", 0 to "Bis ich es ändere")
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A preset is marked as selected only when both emoji and text still match
                    // exactly, so editing either field removes the highlight.
                    MoodPresets.forEach { (e, t) ->
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (emoji == e && text == t) colors.accent.copy(alpha = 0.2f) else colors.surface)
                                .clickable { emoji = e; text = t }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        ) { Text("$e $t", color = colors.textPrimary, style = MaterialTheme.typography.labelLarge) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The emoji field keeps at most 8 UTF-16 characters, which leaves room for
                    // emoji built from several code points.
                    OutlinedTextField(
                        value = emoji,
                        onValueChange = { emoji = it.take(8) },
                        modifier = Modifier.width(64.dp),
                        textStyle = MaterialTheme.typography.titleMedium.copy(textAlign = androidx.compose.ui.text.style.TextAlign.Center),
                        singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The status text is cut to 60 characters as it is typed, and the field takes
                    // the remaining row width beside the 64dp emoji field.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(60) },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Status") },
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text("Gilt für", color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each chip writes its hour value into the shared state; 0 stands for no
                    // expiry and is passed to onSave unchanged.
                    durations.forEach { (h, label) ->
                        FilterChip(
                            selected = hours == h,
                            onClick = { hours = h },
                            label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = colors.accent,
                                selectedLabelColor = Color.White,
                            ),
                        )
                    }
                }
            }
        },
        containerColor = colors.surfaceElevated,
    )
}

/**
 * Kennzahlen-Kacheln: jede Kachel zeigt Symbol, eine Kennzahl und eine
 * kurze Einordnung in Worten.
 */
@Composable
fun ProfileStatTiles(
    stats: List<Triple<Int, String, String>>,
    modifier: Modifier = Modifier,
) {
    val colors = SaveChatTheme.colors
    // Every tile gets weight 1f, so all tiles share the row width equally regardless of their
    // content.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each triple holds a drawable resource ID, the figure as text and a caption, in that
        // order.
        stats.forEach { (icon, value, caption) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                    .padding(horizontal = 8.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon sits in a tinted accent circle so tiles look consistent even when the
                // drawables differ in shape.
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(colors.accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(painterResource(icon), null, Modifier.size(18.dp), tint = colors.accent)
                }
                Spacer(Modifier.height(8.dp))
                // Value and caption are limited to one line each so tiles in the same row keep the
                // same height.
                Text(
                    value,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Text(
                    caption,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Abzeichen-Leiste: Symbol und Name je Badge, Tippen zeigt die Beschreibung
 *  und das Datum der Einlösung in einem Dialog. */
@Composable
fun BadgeShowcase(
    badges: List<BadgeView>,
    modifier: Modifier = Modifier,
) {
    // With no badges nothing is emitted, not even empty spacing, so callers need no check of their
    // own.
    if (badges.isEmpty()) return
    val colors = SaveChatTheme.colors
    // Holds the badge whose details are open; null means no dialog is shown.
    var detail by remember { mutableStateOf<BadgeView?>(null) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tiles have a fixed 86dp width and the row scrolls horizontally, so any number of badges
        // fits without shrinking.
        badges.forEach { badge ->
            Column(
                modifier = Modifier
                    .width(86.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(colors.accent.copy(alpha = 0.16f), colors.surface),
                        ),
                    )
                    .border(1.dp, colors.outline, RoundedCornerShape(18.dp))
                    .clickable { detail = badge }
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The same BadgeIcon is reused larger in the detail dialog.
                BadgeIcon(badge, sizeDp = 46)
                Spacer(Modifier.height(8.dp))
                // Long names wrap to two lines and are then cut with an ellipsis so the tile
                // height stays bounded.
                Text(
                    badge.name,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
    // The dialog lives outside the scrolling row and is shown while detail is set; both dismissing
    // and OK reset it to null.
    detail?.let { badge ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                TextButton(onClick = { detail = null }) { Text("OK", color = colors.accent) }
            },
            icon = { BadgeIcon(badge, sizeDp = 64) },
            title = { Text(badge.name, color = colors.textPrimary) },
            text = {
                Text(
                    badge.description.ifBlank { "Ein Badge, das man mit einem Code einlösen konnte." } +
                        if (badge.redeemedAt > 0) "\n\nErhalten am ${formatListTime(badge.redeemedAt)}" else "",
                    color = colors.textSecondary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            },
            containerColor = colors.surfaceElevated,
        )
    }
}
