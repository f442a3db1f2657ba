/*
 * Draws a round avatar: a disc filled with a gradient or a given colour, up to two initials, an
 * optional cropped image on top and an optional presence dot at the bottom right. For label, image
 * and size, the first non-null alias parameter wins. The label then drives the gradient choice,
 * the initials and the image's content description.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

import coil.compose.AsyncImage

import de.obsavel.savechat.ui.theme.ErrorRed
import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Rot des „Nicht stören"-Punkts, auch für Warn- und Löschtexte. */
val dndRed: Color = ErrorRed

/**
 * Rundes Profilbild. Ohne Bild stehen die Initialen auf einem Verlauf, den der Name wählt (wie
 * beim Profil-Cover). Der Status-Punkt unten rechts erscheint nur, wenn er gezeigt werden soll:
 * rot bei „Nicht stören", grün wenn online.
 *
 * Die Aufrufer nennen Name, Bild und Größe unterschiedlich (name/fallbackName/title,
 * url/imageUrl/avatarUrl/mediaUrl/photoUrl, size/sizeDp, showPresence/showOnline/trusted);
 * jeweils gilt der erste gesetzte Wert.
 */
@Composable
fun Avatar(
    name: String? = null,
    color: Color? = null,
    url: String? = null,
    size: Int = 40,
    modifier: Modifier = Modifier,
    online: Boolean = false,
    dnd: Boolean = false,
    showPresence: Boolean = false,
    showOnline: Boolean = false,
    trusted: Boolean = false,
    fallbackName: String? = null,
    title: String? = null,
    imageUrl: String? = null,
    avatarUrl: String? = null,
    mediaUrl: String? = null,
    photoUrl: String? = null,
    sizeDp: Int? = null,
) {
    val label = name ?: fallbackName ?: title ?: ""
    val image = url ?: imageUrl ?: avatarUrl ?: mediaUrl ?: photoUrl
    val avatarSize = sizeDp ?: size
    val gradients = listOf(
        Color(0xFF2E7DFF) to Color(0xFF7C5CFF),
        Color(0xFF00B8A9) to Color(0xFF2E7DFF),
        Color(0xFFF2708B) to Color(0xFFFF9F45),
        Color(0xFF7C5CFF) to Color(0xFFD6409F),
        Color(0xFF3EC46D) to Color(0xFF00B8A9),
        Color(0xFFFF9F45) to Color(0xFFE5484D),
    )
    // The label's hash picks one of the six pairs, so the same name always gets the same gradient.
    val grad = gradients[abs(label.hashCode()) % gradients.size]
    // Takes the first letter of each of at most two words. For "anna maria schmidt" that gives
    // "AM". Runs of spaces leave blank pieces, which the filter drops.
    val initials = label.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
    Box(modifier.size(avatarSize.dp)) {
        // A given color becomes a gradient of one colour repeated, which is a solid fill, and
        // replaces the name-based pair.
        Box(
            Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(color?.let { Brush.linearGradient(listOf(it, it)) } ?: Brush.linearGradient(listOf(grad.first, grad.second))),
            contentAlignment = Alignment.Center,
        ) {
            // The font scales with the avatar, so 40 gives 15.2 sp. The initials are drawn first
            // and stay visible until the image paints over them. An empty label shows "?".
            Text(initials.ifEmpty { "?" }, color = Color.White, fontSize = (avatarSize * 0.38f).sp, fontWeight = FontWeight.SemiBold)
            if (image != null) {
                AsyncImage(image, label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        // Any of the three flags allows the dot, but it only appears when online or dnd is set. If
        // both are set, dnd makes it red.
        if ((showPresence || showOnline || trusted) && (online || dnd)) {
            // The dot is 28 % of the avatar with a floor of 9. A 40 dp avatar gives 11.2 dp, while
            // 24 dp would give 6.72 and is raised to 9.
            val dot = (avatarSize * 0.28f).coerceAtLeast(9f).dp
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(dot)
                    .clip(CircleShape)
                    .background(if (dnd) dndRed else SaveChatTheme.colors.online)
                    .border(2.dp, SaveChatTheme.colors.background, CircleShape),
            )
        }
    }
}
