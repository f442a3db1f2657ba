package de.obsavel.savechat.ui.stories

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.theme.SaveChatTheme

private const val STORY_SECONDS = 5

val StoryColors = listOf(
    "#3b82f6", "#8b5cf6", "#ec4899",
    "#ef4444", "#f59e0b", "#10b981", "#0f172a",
)

/**
 * The first and last colours match, so the sweep gradient has no visible seam where 360° meets 0°.
 */
private val StoryGradient = listOf(
    Color(0xFFFEDA75), Color(0xFFFA7E1E), Color(0xFFD62976),
    Color(0xFF962FBF), Color(0xFF4F5BD5), Color(0xFFFEDA75),
)

/** Parses a hex colour string; falls back to a default blue if it can't be parsed. */
private fun parseColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFF3B82F6))

internal fun timeAgo(ms: Long): String {
    // Whole minutes, truncated. A timestamp in the future gives a negative value and also reads as
    // "gerade eben". Example: 90 minutes ago gives "vor 1 Std."; there is no day unit, so 48 hours
    // gives "vor 48 Std."
    val d = (System.currentTimeMillis() - ms) / 60_000
    return when {
        d < 1 -> "gerade eben"
        d < 60 -> "vor $d Min."
        else -> "vor ${d / 60} Std."
    }
}

/**
 * Story-Ring: ungesehen = animierter bunter Verlauf-Ring, gesehen = dezenter Rand.
 */
@Composable
fun BoxScope.StoryRing(unseen: Boolean, width: Dp = 2.5.dp) {
    val c = SaveChatTheme.colors
    if (!unseen) {
        Box(
            Modifier
                .matchParentSize()
                .border(1.5.dp, c.textSecondary.copy(alpha = 0.45f), CircleShape)
        )
        // Returning early means the infinite transition is only created for unseen stories.
        return
    }
    val anim = rememberInfiniteTransition(label = "storyRing")
    val angle by anim.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "turn",
    )
    // The rotation turns the gradient border at a constant speed, one full turn every 6 seconds.
    Box(
        Modifier
            .matchParentSize()
            .graphicsLayer { rotationZ = angle }
            .border(
                width,
                Brush.sweepGradient(StoryGradient),
                CircleShape,
            )
    )
}

/** Avatar mit Story-Ring + optionalen Status-Indikatoren. */
@Composable
fun StoryAvatar(
    name: String,
    avatarUrl: String?,
    hasStory: Boolean,
    allSeen: Boolean,
    size: Int = 58,
    online: Boolean = false,
    dnd: Boolean = false,
    badge: (@Composable BoxScope.() -> Unit)? = null,
) {
    val c = SaveChatTheme.colors
    // The box is 8dp wider than the avatar, leaving 4dp on each side for the ring drawn with
    // matchParentSize.
    Box(Modifier.size((size + 8).dp), contentAlignment = Alignment.Center) {
        if (hasStory) StoryRing(unseen = !allSeen)
        de.obsavel.savechat.ui.components.Avatar(
            name = name,
            imageUrl = ServiceLocator.api.mediaUrl(avatarUrl),
            size = size,
            online = online,
            showOnline = online,
            dnd = dnd,
        )
        // The badge is drawn last, so it sits above the ring and the avatar.
        badge?.invoke(this)
    }
}
