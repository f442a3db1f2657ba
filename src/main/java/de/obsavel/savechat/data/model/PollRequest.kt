package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** A new poll: the question and its answer texts. */
@Serializable
data class PollRequest(
    val question: String,
    val options: List<String>,
    val multi: Boolean = false,
    val anonymous: Boolean = false,
)
