/*
 * Holds a serializable user profile with identity, presence, privacy and mood fields, where most
 * fields have defaults so partial data still decodes.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, username and displayName lack defaults, so kotlinx.serialization requires them in
 * decoded input, while absent optional fields take the defaults shown.
 */
@Serializable
data class User(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val status: String? = null,
    val online: Boolean = false,
    val lastSeen: Long = 0,
    val showLastSeen: Boolean = true,
    val backupEnabled: Boolean = false,
    val mustChangePassword: Boolean = false,
    val dnd: Boolean = false,
    val birthday: String? = null,
    val verified: Boolean = false,
    val coverUrl: String? = null,
    val moodText: String? = null,
    val moodEmoji: String? = null,
    val moodUntil: Long = 0,
    val favoriteSong: FavoriteSong? = null,
)
