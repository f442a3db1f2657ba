package de.obsavel.savechat.notify

/**
 * Eingehender Anruf: Video- oder Sprachanruf, Gruppen- oder Einzelanruf.
 */
data class RingingCall(
    val video: Boolean,
    val group: Boolean,
)
