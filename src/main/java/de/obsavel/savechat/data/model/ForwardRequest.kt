/*
 * Wraps one conversation id in a kotlinx.serialization data class.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForwardRequest(val conversationId: String)
