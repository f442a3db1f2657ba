/*
 * Serializable holder for an optional email and canVerify flag; missing fields decode as null and
 * false.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MyEmail(
    val email: String? = null,
    val canVerify: Boolean = false
)
