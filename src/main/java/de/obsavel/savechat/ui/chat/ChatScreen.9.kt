/*
 * Draws the bar shown while a voice message is being recorded: a blinking red dot, the elapsed
 * time, level bars, and a row of controls to discard, pause or resume, stop and send. It keeps no
 * recording state of its own. Time, levels and the paused flag come in as parameters, and every
 * button only calls the matching callback, so the caller decides what each action does and passes
 * the new state back in.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Each button calls only its own callback. The paused flag switches the dot, the bar colour and
 * the pause icon together, so they always agree.
 */
@Composable
private fun VoiceRecordingBar(
    elapsedSeconds: Int,
    levels: List<Float>,
    paused: Boolean,
    onDiscard: () -> Unit,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onSend: () -> Unit
) {
    val colors = SaveChatTheme.colors

    // The transition keeps running while paused, but its value is then ignored and the dot is
    // drawn at a fixed 0.4 alpha.
    val transition = rememberInfiniteTransition(label = "rec")
    // Fades from 1 to 0.25 over 700 ms, then back over another 700 ms because of
    // RepeatMode.Reverse, so one full blink takes 1400 ms.
    val redAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "blink"
    )

    // The background is applied before the navigation-bar inset padding, so the surface colour
    // also fills the area behind the system navigation bar. The content itself sits above that
    // bar, with 12 dp of padding at the sides and 10 dp at the top and bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Rote Aufnahme-Zeile mit Pegel-Balken.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(
                        MaterialTheme.colorScheme.error.copy(alpha = if (paused) 0.4f else redAlpha)
                    )
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                formatSeconds(elapsedSeconds),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(12.dp))
            // With weight 1f, the level bars take whatever width is left in the row after the dot,
            // the time and the spacers.
            LevelBars(
                levels = levels,
                color = if (paused) colors.textSecondary else colors.accent,
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Steuer-Knoepfe.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDiscard) {
                Icon(Icons.Filled.Delete, contentDescription = "Verwerfen", tint = colors.textSecondary)
            }
            // This spacer and the one after the stop button share the leftover width equally. That
            // centres pause and stop between discard on the left and send on the right.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = onTogglePause) {
                Icon(
                    if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = if (paused) "Fortsetzen" else "Pausieren",
                    tint = colors.textPrimary
                )
            }
            IconButton(onClick = onStop) {
                Icon(Icons.Filled.StopCircle, contentDescription = "Stopp", tint = colors.textPrimary)
            }
            Spacer(modifier = Modifier.weight(1f))
            // The fixed 48 dp size and accent fill make send stand apart from the plain icon
            // buttons. The icon takes white as its content colour from these button colours.
            FilledIconButton(
                onClick = onSend,
                modifier = Modifier.size(48.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = colors.accent,
                    contentColor = Color.White
                )
            ) {
                Icon(Icons.Filled.Send, contentDescription = "Senden")
            }
        }
    }
}
