package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

// Story Viewer (wer hat meine Story angesehen)
@Serializable
data class StoryView(
    val user: User,
    val viewedAt: Long
)
