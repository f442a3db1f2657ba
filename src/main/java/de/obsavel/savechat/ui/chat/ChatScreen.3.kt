/*
 * Small private helpers for a chat screen: setters and a getter for boolean compose state,
 * graphics-layer transforms driven by animation progress, pixel offsets taken from animated
 * values, a video caption, and thin wrappers that hand a message to playback, download, open or
 * click code. None of them keep state of their own; each one reads or writes only what it is
 * given.
 */
package de.obsavel.savechat.ui.chat

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.Message

// Reads and writes a boolean row flag held in compose state.
private fun flagOf(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Slides, fades and scales a message in from its own side as the animation runs from 0 to 1.
private fun GraphicsLayerScope.slideLayer(anim: Animatable<Float, *>, fromRight: Boolean) {
    val p = anim.value
    // Only alpha is clamped to 0..1; translation and scale use the raw value. At p = 0.5: alpha
    // 0.5, up-shift 14dp, side-shift 18dp, scale 0.95.
    alpha = p.coerceIn(0f, 1f)
    val inv = 1f - p
    translationY = 28.dp.toPx() * inv
    translationX = 36.dp.toPx() * inv * (if (fromRight) 1f else -1f)
    val s = 0.9f + 0.1f * p
    scaleX = s
    scaleY = s
    // Scaling pivots on the bottom corner of the message's own side.
    transformOrigin = TransformOrigin(if (fromRight) 1f else 0f, 1f)
}
private fun noOp() = Unit

private fun GraphicsLayerScope.pulseLayer(
    p: Float,
    pulse: State<Float>,
) {
    // Progress takes the base scale from 0.5 to 1, multiplied by pulseScale(pulse); alpha is set
    // to p without clamping.
    val s = (0.5f + 0.5f * p) * pulseScale(pulse)
    scaleX = s
    scaleY = s
    alpha = p
}
private fun invoke(onClick: (String) -> Unit, msg: Message) = onClick(msg.id)

private fun Animatable<Float, *>.centeredOffset(density: Density) =
    with(density) { IntOffset((value / 2f - 34.dp.toPx()).toInt(), 0) }

private fun raiseFlag(state: MutableState<Boolean>) = setFlag(state, true)

@Composable
private fun BoxScope.VideoLabel(message: Message) {
    Text(
        text = "${message.mediaName ?: ""}  ${formatSize(message.mediaSize)}",
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(8.dp)
    )
}

private fun openIfPresent(context: Context, message: Message, url: String?) {
    if (url != null) openExternally(context, url, message.mediaMime)
}

private fun cycleSpeed(playback: AudioPlayback) { playback.cycleSpeed() }
/**
 * Does nothing when the message has no mediaId.
 */
private fun AudioPlayback.toggle(message: Message) { val id = message.mediaId ?: return; toggle(message.id, id) }
private fun downloadMessage(context: Context, message: Message) { downloadFile(context, message) }
/**
 * The float value is truncated toward zero.
 */
private fun Animatable<Float, *>.offset() = IntOffset(value.toInt(), 0)

private fun clearFlag(state: MutableState<Boolean>) = setFlag(state, false)
