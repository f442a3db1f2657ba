/*
 * Three gallery modes: plain browsing, or picking media for an avatar or a chat.
 */
package de.obsavel.savechat.ui.backup

enum class GalleryMode {
    BROWSE,
    PICK_AVATAR,
    PICK_FOR_CHAT,
}
