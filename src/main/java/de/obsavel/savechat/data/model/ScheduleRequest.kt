/*
 * Serializable payload of text and a sendAt Long; replyTo defaults to null, so decoded input may
 * omit it.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleRequest(val text: String, val sendAt: Long, val replyTo: String? = null)
