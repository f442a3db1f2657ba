/*
 * Provides two private composables that draw Material3 icons from drawable resources, with German
 * content descriptions for accessibility and tints from either the Material color scheme or the
 * passed SaveChatColors.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import de.obsavel.savechat.R
import de.obsavel.savechat.ui.theme.SaveChatColors

// Icons used by the voice recording bar: one toggles between the resume and pause icons,
// the other draws the stop icon.
@Composable
private fun voiceRecordingPauseToggleIcon(paused: Boolean, colors: SaveChatColors) {
    // A paused recording shows the mic icon in the theme's error color so it stands out; a running
    // recording shows the pause icon in the primary text color.
    if (paused) Icon(
        painter = painterResource(R.drawable.ic_mic),
        contentDescription = "Weiter aufnehmen",
        tint = MaterialTheme.colorScheme.error
    ) else Icon(
        painter = painterResource(R.drawable.ic_pause),
        contentDescription = "Pause",
        tint = colors.textPrimary
    )
}

@Composable
private fun voiceRecordingStopIcon(colors: SaveChatColors) {
    // This icon takes no paused flag, so it always looks the same and is tinted with
    // colors.textPrimary.
    Icon(
        painter = painterResource(R.drawable.ic_stop),
        contentDescription = "Anhören",
        tint = colors.textPrimary
    )
}
