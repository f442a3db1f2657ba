/*
 * Serializable vote body that carries the chosen option IDs as a list, with no default.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VoteRequest(
    val optionIds: List<String>
)
