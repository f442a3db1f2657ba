package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

// ───────────────────────────────────────────────────────────────────────────
//  Einladungen
// ───────────────────────────────────────────────────────────────────────────

@Serializable
data class MyInvites(
    val code: String,
    val link: String,
    val count: Int = 0,
    val invited: List<User> = emptyList(),
    /** count-Wert, bei dem der nächste Belohnungstag erreicht ist. */
    val nextAt: Int = 0,
    val nextBadge: String? = null,
    val autoFriend: Boolean = true,
)
