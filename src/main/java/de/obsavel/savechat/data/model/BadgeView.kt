package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** Ein Badge. */
@Serializable
data class BadgeView(
    val id: String,
    val name: String,
    val description: String = "",
    val iconMediaId: String? = null,
    val redeemedAt: Long = 0,
)
