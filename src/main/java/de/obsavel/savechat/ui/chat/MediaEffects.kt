/*
 * Supplies the animated chat-media effects built on Jetpack Compose: a spoiler veil of drifting,
 * twinkling white dots over a dark fill, a tap-to-reveal wrapper around content, a countdown ring,
 * a floating offset, a pulse halo and a text label for the view timer. SpoilerBox drives one
 * Animatable from 0 to 1 on tap and passes that single value both as the blur radius for its
 * content and as the dissolve amount of SpoilerVeil. SpoilerVeil moves its dots using the frame
 * clock from rememberClock. CountdownRing paints its arc with SentGradient, and canBlur chooses
 * how opaque the veil must be.
 */
package de.obsavel.savechat.ui.chat

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * With no start or end given, the gradient runs diagonally across whatever area it is drawn into,
 * such as the countdown arc.
 */
val SentGradient = Brush.linearGradient(
    listOf(Color(0xFF4F9BFF), Color(0xFF2E7DFF), Color(0xFF1B5FD9))
)

// Unschärfe erst ab API 31; darunter deckt der Schleier dunkler ab.
val canBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** Sekunden seit dem ersten Frame, laufend aktualisiert. */
@Composable
private fun rememberClock(): State<Float> {
    // remember keeps one state object across recompositions, so the clock is not reset when the
    // caller recomposes.
    val elapsedSeconds = remember { mutableFloatStateOf(0f) }
    // The Unit key starts the loop once when the caller enters composition; it is cancelled when
    // the caller leaves.
    LaunchedEffect(Unit) {
        // The first frame's timestamp is the zero point, so time only advances while frames are
        // being produced.
        val start = withFrameNanos { it }
        while (true) {
            // Each pass suspends until the next frame, so the value is written once per frame;
            // 1.5e9 ns after the start it reads 1.5f.
            withFrameNanos { elapsedSeconds.floatValue = (it - start) / 1_000_000_000f }
        }
    }
    // Returning State lets the veil read the value inside its draw lambda, so each tick causes a
    // redraw rather than a full recomposition.
    return elapsedSeconds
}

/**
 * Spoiler-Schleier: dunkle Fläche + wabernde Sterne. [dissolve] 0..1 lässt
 * die Sterne nach außen treiben und ausblenden (Aufdeck-Übergang).
 */
@Composable
fun SpoilerVeil(modifier: Modifier = Modifier, label: String? = "Spoiler", dissolve: Float = 0f) {
    // The dots are created once per veil with positions in 0..1 of the box and a random direction.
    // Their speed ranges from 0.006 to 0.024 box lengths per second, so a dot takes at least about
    // 42 s to cross the box.
    val particles = remember {
        List(220) {
            val angle = Random.nextFloat() * 2f * PI.toFloat()
            val speed = Random.nextFloat() * 0.018f + 0.006f
            Particle(
                Random.nextFloat(),
                Random.nextFloat(),
                cos(angle) * speed,
                sin(angle) * speed,
                Random.nextFloat() * 1.3f + 0.6f,
                Random.nextFloat()
            )
        }
    }
    val t by rememberClock()
    // The fill's alpha is 0.38 when blur is available and 0.82 otherwise, and both fade linearly
    // to zero as dissolve approaches 1.
    Box(
        modifier
            .background(Color(0xFF0B1426).copy(alpha = (if (canBlur) 0.38f else 0.82f) * (1f - dissolve))),
        Alignment.Center
    ) {
        Canvas(Modifier.matchParentSize()) {
            particles.forEach { p ->
                val px = (((p.x + p.vx * t) % 1f) + 1f) % 1f
                val py = (((p.y + p.vy * t) % 1f) + 1f) % 1f
                var fx = px
                var fy = py
                if (dissolve > 0f) {
                    // nach außen auflösen
                    val dx = fx - 0.5f
                    val dy = fy - 0.5f
                    // The 0.05 floor avoids dividing by zero for a dot sitting exactly at the
                    // centre.
                    val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.05f)
                    // The push grows with the square of dissolve, so dots start slowly and then
                    // speed up. At dissolve 1, a dot with seed 0.4 moves a full box width.
                    val push = dissolve * dissolve * (p.seed + 0.6f)
                    fx += dx / len * push
                    fy += dy / len * push
                }
                // Because sin(x·π) repeats every 2 units, each dot blinks between 0.6 and 1.8
                // times per second. The seed·10 phase offset keeps the dots from blinking in step.
                val twinkle = 0.5f + 0.5f * sin((t * (1.2f + p.seed * 2.4f) + p.seed * 10f) * PI.toFloat())
                // Alpha ranges from 0.25 to 1 and is then scaled down by the dissolve, so at
                // dissolve 0.5 it is at most 0.5.
                val a = (0.25f + 0.75f * twinkle) * (1f - dissolve)
                if (a > 0.01f) {
                    drawCircle(
                        Color.White.copy(alpha = a),
                        radius = p.size.dp.toPx() * (1f + dissolve),
                        center = Offset(fx * size.width, fy * size.height)
                    )
                }
            }
        }
        if (label != null) {
            Row(
                Modifier
                    .graphicsLayer {
                        // The label fades three times faster than the dots: it is gone by dissolve
                        // 1/3, when it has grown to about 1.33×.
                        alpha = (1f - dissolve * 3f).coerceAtLeast(0f)
                        scaleX = 1f + dissolve
                        scaleY = 1f + dissolve
                    }
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.42f))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(painterResource(R.drawable.ic_spoiler), null, Modifier.size(16.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(label, color = Color.White, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Spoiler-Hülle: Inhalt unscharf + Sterne, Tippen deckt auf (mit Auflöse-Effekt). */
@Composable
fun SpoilerBox(
    revealed: Boolean,
    onRevealed: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Spoiler · Tippen",
    content: @Composable BoxScope.(blur: Dp, sealed: Boolean) -> Unit
) {
    // revealed is read only when the Animatable is first created.
    val p = remember { Animatable(if (revealed) 1f else 0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    Box(
        modifier
            .then(if (p.value < 1f) Modifier.clickable {
                // The isRunning check ignores repeated taps during the animation, so the haptic
                // feedback and onRevealed fire once per reveal.
                if (!p.isRunning) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    scope.launch {
                        // onRevealed runs only after the 750 ms animation completes. If the scope
                        // is cancelled first, animateTo throws and onRevealed is skipped.
                        p.animateTo(1f, tween(750, 0, FastOutSlowInEasing))
                        onRevealed()
                    }
                }
            } else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Unschärfe des Inhalts nimmt mit dem Aufdeck-Fortschritt ab.
        content(((1f - p.value) * 22f).dp, p.value < 1f)
        // The veil is drawn after the content so it sits on top of it. At p 0 the content receives
        // a 22 dp blur, and at p 0.5 it receives 11 dp.
        if (p.value < 1f) SpoilerVeil(Modifier.matchParentSize(), label, dissolve = p.value)
    }
}

/** Countdown-Ring (1..n) mit Füllanzeige; pulst in den letzten drei Sekunden. */
@Composable
fun CountdownRing(secondsLeft: Int, progress: Float, modifier: Modifier = Modifier) {
    val scale = remember { Animatable(1f) }
    // Each change of secondsLeft restarts the effect and cancels any pulse still running. For 3, 2
    // and 1, the digit snaps to 1.35× and eases back over 450 ms.
    LaunchedEffect(secondsLeft) {
        if (secondsLeft in 1..3) {
            scale.snapTo(1.35f)
            scale.animateTo(1f, tween(450, easing = FastOutSlowInEasing))
        }
    }
    Box(
        modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        // A 40 dp canvas inside the 48 dp disc leaves a 4 dp margin around the ring.
        Canvas(Modifier.size(40.dp)) {
            drawCircle(
                Color.White.copy(alpha = 0.18f),
                style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Butt)
            )
            // The arc starts at 12 o'clock and the negative sweep runs counterclockwise. Progress
            // is clamped to 0..1, so a progress of 0.25 covers the top-left quarter.
            drawArc(
                brush = SentGradient,
                startAngle = -90f,
                sweepAngle = 360f * -1f * progress.coerceIn(0f, 1f),
                useCenter = false,
                style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round)
            )
        }
        Text(
            secondsLeft.toString(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }
        )
    }
}

/** Sanftes Schweben. */
@Composable
fun rememberFloat(amplitude: Float = 3f, periodMs: Int = 2400): State<Float> {
    val transition = rememberInfiniteTransition(label = "float")
    // Each tween lasts half the period and RepeatMode.Reverse plays it back, so one full cycle
    // takes periodMs. With the defaults, the value moves from -3 to 3 in 1200 ms and back again.
    return transition.animateFloat(
        initialValue = -amplitude,
        targetValue = amplitude,
        animationSpec = infiniteRepeatable(tween(periodMs / 2, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "floatY"
    )
}

/** Dezenter Puls-Ring um ein Element. */
@Composable
fun PulseHalo(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "halo")
    // The value climbs linearly from 0 to 1 and restarts from 0 every 1800 ms.
    val p by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing)),
        label = "haloT"
    )
    Canvas(modifier) {
        // The ring grows from 0.7 to 1.25 times half the smaller side while fading from alpha 0.45
        // to 0, so near the end of each cycle it extends beyond the canvas.
        drawCircle(
            color.copy(alpha = (1f - p) * 0.45f),
            radius = size.minDimension / 2f * (0.7f + 0.55f * p),
            style = Stroke(width = 2.dp.toPx())
        )
    }
}

/**
 * The branches are checked in order, so !viewOnce wins whatever the seconds. Zero or negative
 * seconds give "1x", 45 gives "45 s", and 150 gives "2 Min." because the integer division drops
 * the remainder.
 */
fun viewTimerLabel(viewOnce: Boolean, seconds: Int): String = when {
    !viewOnce -> "Aus"
    seconds <= 0 -> "1x"
    seconds < 60 -> "$seconds s"
    else -> "${seconds / 60} Min."
}
