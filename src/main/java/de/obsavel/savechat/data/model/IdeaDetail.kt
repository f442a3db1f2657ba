package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** An idea with its comment thread, oldest comment first. */
@Serializable
data class IdeaDetail(
    val idea: Idea,
    val comments: List<IdeaComment> = emptyList(),
)
