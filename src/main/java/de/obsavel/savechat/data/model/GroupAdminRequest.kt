/*
 * Serializable request body holding one Boolean, admin, for a group admin request.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupAdminRequest(val admin: Boolean)
