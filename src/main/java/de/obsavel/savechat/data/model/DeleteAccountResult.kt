package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** purgeAt: Zeitpunkt, zu dem das Konto entfernt wird. */
@Serializable
data class DeleteAccountResult(val purgeAt: Long)
