/*
 * Serializable wrapper for a required list of user ID strings, which has no default.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupMembersRequest(
    val userIds: List<String>
)
