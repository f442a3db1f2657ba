/*
 * Pairs one user with a list of stories, serialized together.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StoryGroup(
    val user: User,
    val stories: List<Story>,
)
