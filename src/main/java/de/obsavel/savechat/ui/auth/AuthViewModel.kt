/*
 * Checks auth form input locally, then runs login, registration or password reset through the auth
 * service and publishes the outcome as AuthUiState in a StateFlow. On creation it fetches the
 * server's auth config once; register reads that config to decide whether an invite is required,
 * and resetAvailable mirrors its reset flag. Each action either sets an error and stops, or goes
 * through runAuthRequest, which shows loading, runs the request, starts the chat service and ends
 * in success or an error. Every update replaces the whole state, so a new error also clears
 * loading and success.
 */
package de.obsavel.savechat.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.AuthConfig
import de.obsavel.savechat.data.remote.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

class AuthViewModel : ViewModel() {
    private val auth = ServiceLocator.auth

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    private val _resetAvailable = MutableStateFlow(false)
    val resetAvailable: StateFlow<Boolean> = _resetAvailable.asStateFlow()

    private val _config = MutableStateFlow(AuthConfig())
    val config: StateFlow<AuthConfig> = _config.asStateFlow()

    init {
        viewModelScope.launch {
            // When refreshConfig returns null, the default AuthConfig stays and resetAvailable
            // stays false.
            ServiceLocator.auth.refreshConfig()?.let {
                _config.value = it
                _resetAvailable.value = it.passwordReset
            }
        }
    }

    fun login(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _state.value = AuthUiState(error = "Bitte E-Mail und Passwort eingeben.")
            return
        }
        runAuthRequest { auth.login(email, password) }
    }

    fun register(
        username: String,
        displayName: String,
        email: String,
        password: String,
        repeat: String,
        inviteCode: String = "",
        acceptedTerms: Boolean = false,
        invitedBy: String = "",
    ) {
        val cfg = _config.value
        // An invite is missing only when no code is given and friend invites cannot stand in. With
        // friendInvites true, a blank code plus a non-blank invitedBy passes; with friendInvites
        // false, a blank code always fails.
        if (cfg.registration == "invite" && inviteCode.isBlank() &&
            (!cfg.friendInvites || invitedBy.isBlank())
        ) {
            _state.value = AuthUiState(error = if (cfg.friendInvites)
                "Bitte einen Einladungscode oder „Eingeladen von“ angeben."
            else "Bitte den Einladungscode eingeben.")
            return
        }
        // Checks run in this order and only the first failure is reported.
        if (username.length < 3) {
            _state.value = AuthUiState(error = "Der Benutzername braucht mindestens 3 Zeichen.")
            return
        }
        if (!email.contains("@")) {
            _state.value = AuthUiState(error = "Bitte eine gültige E-Mail-Adresse eingeben.")
            return
        }
        if (password.length < 8) {
            _state.value = AuthUiState(error = "Das Passwort braucht mindestens 8 Zeichen.")
            return
        }
        if (password != repeat) {
            _state.value = AuthUiState(error = "Die Passwörter stimmen nicht überein.")
            return
        }
        if (!acceptedTerms) {
            _state.value = AuthUiState(error = "Bitte bestätige die Nutzungsbedingungen und die Datenschutzerklärung.")
            return
        }
        runAuthRequest {
            auth.register(username, displayName, email, password, inviteCode, acceptedTerms, invitedBy)
        }
    }

    /** Fordert einen Reset-Code für die E-Mail an. null = gesendet, sonst Fehlermeldung. */
    suspend fun requestResetCode(email: String): String? {
        // The "@" check uses the raw input, while the request below sends the trimmed, lowercased
        // address.
        if (!email.contains("@")) return "Bitte eine gültige E-Mail-Adresse eingeben."
        return try {
            ServiceLocator.api.forgotPassword(email.trim().lowercase())
            null
        } catch (e: ApiException) {
            e.serverMessage
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            "Server nicht erreichbar."
        }
    }

    /** Wie [requestResetCode], ein Fehler steht danach aber in [state]. true = Code gesendet. */
    suspend fun requestPasswordReset(email: String): Boolean {
        // A null result means the code was sent, so state is left untouched.
        val error = requestResetCode(email) ?: return true
        _state.value = AuthUiState(error = error)
        return false
    }

    fun resetPassword(email: String, code: String, password: String, repeat: String) {
        // The trim applies only to this length check; the untrimmed code is passed on, so " 123456
        // " passes here and is sent with its spaces.
        if (code.trim().length != 6) {
            _state.value = AuthUiState(error = "Der Code hat 6 Ziffern."); return
        }
        if (password.length < 8) {
            _state.value = AuthUiState(error = "Das Passwort braucht mindestens 8 Zeichen."); return
        }
        if (password != repeat) {
            _state.value = AuthUiState(error = "Die Passwörter stimmen nicht überein."); return
        }
        runAuthRequest { auth.resetPassword(email, code, password) }
    }

    /**
     * copy keeps loading and success as they are.
     */
    fun clearError() { _state.value = _state.value.copy(error = null) }

    private fun runAuthRequest(block: suspend () -> Unit) {
        // Loading is set before the coroutine launches, so the UI sees it at once.
        _state.value = AuthUiState(loading = true)
        viewModelScope.launch {
            try {
                block()
                // Runs only after the request succeeds; an exception from start is handled by the
                // catches below like a failed request.
                ServiceLocator.chats.start()
                _state.value = AuthUiState(success = true)
            } catch (e: ApiException) {
                _state.value = AuthUiState(error = e.serverMessage)
            } catch (e: Throwable) {
                _state.value = AuthUiState(
                    error = "Server nicht erreichbar. Läuft der SentChat-Server und stimmt die Adresse in den Einstellungen?",
                )
            }
        }
    }
}
