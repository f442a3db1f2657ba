package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** Nachricht editieren: neuer Text. */
@Serializable
data class EditMessageRequest(val text: String)
