/*
 * Serializable holder for an optional token that defaults to null when absent.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupInvite(
    val token: String? = null
)
