/*
 * Serializable record where reporter and target may be null, note defaults to empty and handled to
 * false.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Report(
    val id: String,
    val reporter: User? = null,
    val target: User? = null,
    val reason: String,
    val note: String = "",
    val createdAt: Long,
    val handled: Boolean = false,
)
