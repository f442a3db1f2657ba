package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

// ───────────────────────────────────────────────────────────────────────────
//  Reminders ("erinnere mich an diese Nachricht")
// ───────────────────────────────────────────────────────────────────────────

@Serializable
data class MessageReminder(
    val id: String,
    val messageId: String,
    val conversationId: String,
    val remindAt: Long,
    val preview: String = "",
)
