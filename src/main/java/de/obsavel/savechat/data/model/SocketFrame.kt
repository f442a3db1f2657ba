package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * One shape serves every frame type. Each field defaults to null, so decoding tolerates missing
 * keys and a frame fills in only the fields its type uses.
 * The recipient of a relayed frame is the key `to` (1:1 call frames) or `target` (gcall_signal);
 * the server sets `userId` to the sender. `sessionId` is the session token that `chat:ended` ends.
 */
@Serializable
data class SocketFrame(
    val type: String,
    val conversationId: String? = null,
    val text: String? = null,
    val message: Message? = null,
    val userId: String? = null,
    val online: Boolean? = null,
    val dnd: Boolean? = null,  // Do Not Disturb status
    val typing: Boolean? = null,
    val error: String? = null,
    val replyTo: String? = null,
    val messageId: String? = null,
    val messageIds: List<String>? = null,
    val emoji: String? = null,
    val reactions: List<MessageReaction>? = null,
    val lastSeen: Long? = null,
    // WebRTC call signaling
    val to: String? = null,
    val target: String? = null,
    val callId: String? = null,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val reason: String? = null,
    val video: Boolean? = null,
    val participants: List<String>? = null,
    val ringUntil: Long? = null,
    val sessionId: String? = null,
)
