package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** forAll: Nachricht für alle löschen (Standard: false). */
@Serializable
data class DeleteMessageRequest(val forAll: Boolean = false)
