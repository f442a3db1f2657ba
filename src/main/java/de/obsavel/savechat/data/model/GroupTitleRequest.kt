/*
 * Serializable request body that carries only a group's title string.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupTitleRequest(val title: String)
