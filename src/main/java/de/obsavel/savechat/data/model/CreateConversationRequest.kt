/*
 * A serializable payload with one peerId string, which is required because it has no default.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateConversationRequest(val peerId: String)
