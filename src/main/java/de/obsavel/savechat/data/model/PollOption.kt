package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * One answer of a [Poll]. [mine] = the current user voted for it; [voters] stays empty for
 * anonymous polls.
 */
@Serializable
data class PollOption(
    val id: String,
    val text: String,
    val votes: Int = 0,
    val mine: Boolean = false,
    val voters: List<User> = emptyList(),
)
