package de.obsavel.savechat.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import de.obsavel.savechat.R

/**
 * Artworks made of a main glyph, a smaller side glyph and the tint used
 * behind them.
 */
enum class EmptyArt(@DrawableRes val main: Int, @DrawableRes val side: Int, val tint: Color) {
    /**
     * Tints are ARGB with full alpha. CALLS and DONE share one green, and BACKUP and FOLDER share
     * the photo side glyph.
     */
    CHATS(R.drawable.ic_chat, R.drawable.ic_person, Color(0xFF7C5CFF)),
    CALLS(R.drawable.ic_call, R.drawable.ic_videocall, Color(0xFF30A46C)),
    FRIENDS(R.drawable.ic_contacts, R.drawable.ic_group_add, Color(0xFFF2708B)),
    BACKUP(R.drawable.ic_backup, R.drawable.ic_photo, Color(0xFF0EA5E9)),
    FOLDER(R.drawable.ic_folder, R.drawable.ic_photo, Color(0xFFF0A024)),
    DONE(R.drawable.ic_check, R.drawable.ic_star, Color(0xFF30A46C)),
    SEARCH(R.drawable.ic_search, R.drawable.ic_chat, Color(0xFF6B7A90)),
}
