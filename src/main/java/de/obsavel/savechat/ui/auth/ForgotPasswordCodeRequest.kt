/*
 * Asks the view model for a reset code, stores its error text, ends the sending state and marks
 * the code as sent.
 */
package de.obsavel.savechat.ui.auth

import androidx.compose.runtime.MutableState

// Extrahiert: fordert den Reset-Code an.
internal suspend fun requestForgotPasswordCode(
    vm: AuthViewModel,
    email: MutableState<String>,
    localError: MutableState<String?>,
    sending: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
) {
    localError.value = vm.requestResetCode(email.value)
    sending.value = false
    // A null error means success.
    if (localError.value == null) codeSent.value = true
}
