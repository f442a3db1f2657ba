/*
 * Holds one auth screen snapshot: loading flag, optional error text, success flag.
 */
package de.obsavel.savechat.ui.auth

data class AuthUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
)
