/*
 * Holds a group call's id, conversation, video flag and participants.
 */
package de.obsavel.savechat.data.call

data class ActiveGroupCall(
    val callId: String,
    val conversationId: String,
    val video: Boolean,
    val participants: List<String>
)
