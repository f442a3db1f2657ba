/*
 * Small composables for the chat screen's input bar and message list: a send-click handler, input
 * placeholder, trailing and backup icons, an animated typing indicator and a day separator. The
 * send handler and the trailing icon both branch on whether the draft is blank, so the mic icon
 * appears exactly when a tap would start the voice path. Colors come either as a passed-in
 * SaveChatColors or from SaveChatTheme.colors.
 */
package de.obsavel.savechat.ui.chat

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.ui.misc.formatDayHeader
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme

// With an empty draft the send button records a voice message, so it asks for the microphone permission first.
private fun onSendClick(vm: ChatViewModel, voiceLauncher: ManagedActivityResultLauncher<String, Boolean>,
                        draft: androidx.compose.runtime.State<String>) {
    // isNotBlank treats a whitespace-only draft like "  " as empty, so such a tap asks for the
    // microphone permission instead of sending.
    if (draft.value.isNotBlank()) vm.send() else voiceLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

@Composable private fun PlaceholderText(colors: SaveChatColors) {
    Text("Nachricht", color = colors.textSecondary)
}

@Composable private fun TrailingIcon(editing: androidx.compose.runtime.State<Message?>,
                                     draft: androidx.compose.runtime.State<String>) {
    // The editing check runs first, so while a message is being edited the save icon shows even if
    // the draft is blank; only then do text and blank drafts pick send or mic.
    when {
        editing.value != null -> Icon(Icons.Filled.Check, "Änderung speichern")
        draft.value.isNotBlank() -> Icon(Icons.AutoMirrored.Filled.Send, "Senden")
        else -> Icon(painterResource(R.drawable.ic_mic), "Sprachnachricht aufnehmen",
            modifier = Modifier.size(22.dp))
    }
}

@Composable private fun BackupIcon(colors: SaveChatColors) {
    Icon(painterResource(R.drawable.ic_backup), "Aus dem Backup senden",
        modifier = Modifier.size(22.dp), tint = colors.textSecondary)
}

@Composable
private fun TypingBubble() {
    val colors = SaveChatTheme.colors
    // A single infinite transition drives all three dots, so they share one running clock.
    val transition = rememberInfiniteTransition(label = "typing")
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The shape takes top-start, top-end, bottom-end and bottom-start radii, so only the
        // bottom-start corner is tighter at 6dp, drawn in the other-party bubble color.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, 6.dp))
                .background(colors.bubbleOther)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each dot fades between 0.3 and 1 over 600 ms and reverses, with starts staggered by
            // index: 0 ms, 200 ms and 400 ms, giving a rolling wave.
            repeat(3) { index ->
                val alpha = transition.animateFloat(
                    initialValue = 0.3f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(600, delayMillis = index * 200), RepeatMode.Reverse),
                    label = "dot$index",
                )
                // Reading alpha.value here makes each dot redraw as its animated alpha changes.
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(colors.textSecondary.copy(alpha = alpha.value)),
                )
            }
        }
    }
}

@Composable
private fun DayDivider(millis: Long) {
    val colors = SaveChatTheme.colors
    // Full width with centered content keeps the date label in the middle of the list row.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(
            text = formatDayHeader(millis),
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surfaceElevated)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelSmall,
            color = colors.textSecondary,
        )
    }
}
