/*
 * Wraps a single Long, at, in a kotlinx-serializable request object.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReminderRequest(val at: Long)
