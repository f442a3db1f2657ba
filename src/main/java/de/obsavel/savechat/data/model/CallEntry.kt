package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** Ein Eintrag in der Anrufliste. */
@Serializable
data class CallEntry(
    val id: String,
    val peer: User,
    val incoming: Boolean,
    val video: Boolean,
    val status: String,
    val startedAt: Long,
    val durationMs: Long,
) {
    // Jeder nicht angenommene Anruf gilt als verpasst.
    val missed: Boolean get() = status != "angenommen"
}
