package de.obsavel.savechat.ui.calendar

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.ui.theme.SaveChatColors

// This file holds one part of the calendar's top-level functions. It draws the
// title text of the event detail dialog, falling back to a default label when
// there is no event or the event has no title. Members used here: ChatEvent.title,
// SaveChatColors.textPrimary.

@Composable
private fun eventDetailDialogContent(event: ChatEvent?, colors: SaveChatColors) {
    // The fallback label appears only when the event or its title is null; an empty title still
    // renders as is.
    Text(event?.title ?: "Termin", color = colors.textPrimary)
}
