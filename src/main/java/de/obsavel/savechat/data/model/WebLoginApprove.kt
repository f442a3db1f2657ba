/*
 * Wraps a single code string in a type that kotlinx.serialization can encode and decode.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WebLoginApprove(val code: String)
