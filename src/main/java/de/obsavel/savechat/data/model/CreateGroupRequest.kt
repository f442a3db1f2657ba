/*
 * A serializable payload of a title and a list of member ids; both are required since neither has
 * a default.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupRequest(
    val title: String,
    val memberIds: List<String>,
)
