/*
 * Holds preview details for a link; only url is required, and kotlinx.serialization fills any
 * field missing from decoded input with null or false.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreview(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val hasImage: Boolean = false,
    val site: String? = null,
    val hasIcon: Boolean = false,
    val domain: String? = null
)
