package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** Kontolöschung mit Passwort. */
@Serializable
data class DeleteAccountRequest(val password: String)
