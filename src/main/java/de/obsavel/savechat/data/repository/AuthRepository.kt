/*
 * Keeps the signed-in user and session state, linking ApiClient calls to AppPreferences storage.
 * Register, login, password reset and password change all pass the returned token and user to
 * persist, which saves the session and then calls remember to update currentUser and the backup
 * flags. restoreSession and refreshAccount reload the user through api.me() only when a stored
 * token exists. isLoggedIn comes from the stored token, not from currentUser, so after a restart
 * it can be true while currentUser is still null.
 */
package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.model.AuthConfig
import de.obsavel.savechat.data.model.LoginRequest
import de.obsavel.savechat.data.model.MaintenanceInfo
import de.obsavel.savechat.data.model.RegisterRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

class AuthRepository(
    private val api: ApiClient,
    private val prefs: AppPreferences,
) {
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    val isLoggedIn: Flow<Boolean> = prefs.token.map { !it.isNullOrBlank() }

    // Wartungsmodus – Default ohne Sperre; refreshConfig() übernimmt den
    // Zustand vom Server, bei Fehlern bleibt der bisherige Wert.
    private val _maintenance = MutableStateFlow(MaintenanceInfo())
    val maintenance: StateFlow<MaintenanceInfo> = _maintenance.asStateFlow()

    suspend fun refreshConfig(): AuthConfig? {
        val config = runCatching { api.authConfig() }.getOrNull() ?: return null
        _maintenance.value = config.maintenance
        return config
    }

    suspend fun register(
        username: String,
        displayName: String,
        email: String,
        password: String,
        inviteCode: String? = null,
        acceptedTerms: Boolean = false,
        invitedBy: String? = null,
    ): User {
        // A blank display name falls back to the trimmed username, e.g. displayName "  " with
        // username " user1 " gives "user1".
        val resolvedDisplayName = displayName.trim().ifBlank { username.trim() }
        val normalizedEmail = email.trim().lowercase()
        val response = api.register(
            RegisterRequest(
                username.trim(),
                resolvedDisplayName,
                normalizedEmail,
                password,
                inviteCode?.trim()?.takeIf { it.isNotEmpty() },
                acceptedTerms,
                invitedBy?.trim()?.takeIf { it.isNotEmpty() },
            )
        )
        // The session is saved before the tour flag is set, so a failure in setTourState cannot
        // undo the login or change the returned user.
        persist(response.token, response.user)
        // Einführung für neue Accounts vormerken; Fehler dabei werden ignoriert.
        runCatching { prefs.setTourState("pending") }
        return response.user
    }

    suspend fun resetPassword(email: String, code: String, password: String): User {
        val normalizedEmail = email.trim().lowercase()
        val response = api.resetPassword(normalizedEmail, code.trim(), password)
        persist(response.token, response.user)
        return response.user
    }

    suspend fun login(email: String, password: String): User {
        val normalizedEmail = email.trim().lowercase()
        val response = api.login(LoginRequest(normalizedEmail, password))
        persist(response.token, response.user)
        return response.user
    }

    suspend fun restoreSession(): SessionState {
        val token = prefs.currentToken()
        // Without a stored token there is no network call.
        if (token.isNullOrBlank()) return SessionState.LOGGED_OUT
        return try {
            remember(api.me())
            SessionState.VALID
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Nur abgelehnte Tokens beenden die Session, andere Fehler gelten als offline.
            if (e.status != 401 && e.status != 403) return SessionState.OFFLINE
            // Example: status 401 clears the stored session and currentUser and returns EXPIRED,
            // while status 500 returns OFFLINE and keeps the token.
            logout()
            SessionState.EXPIRED
        } catch (_: Throwable) {
            SessionState.OFFLINE
        }
    }

    /**
     * Passwort ändern; das zurückgegebene Token wird sofort gespeichert,
     * damit der Nutzer weiter eingeloggt bleibt.
     */
    suspend fun changePassword(current: String, password: String) {
        val response = api.changePassword(current, password)
        persist(response.token, response.user)
    }

    suspend fun refreshAccount() {
        val token = prefs.currentToken()
        // Does nothing without a token; errors from api.me() are not caught and reach the caller.
        if (token.isNullOrBlank()) return
        remember(api.me())
    }

    /** Saves the birthday ("MM-DD" or "YYYY-MM-DD"; null or "" removes it). */
    suspend fun updateBirthday(birthday: String?) {
        // Null is sent as "", so both ways of removing the birthday reach the API in the same
        // form.
        remember(api.updateProfile(birthday = birthday.orEmpty()))
    }

    suspend fun setDnd(on: Boolean) {
        remember(api.updateProfile(dnd = on))
    }

    suspend fun setFavoriteSong(url: String?): User {
        val user = api.updateFavoriteSong(url)
        // Sets currentUser directly instead of calling remember, so the backup preferences are not
        // updated from this response.
        _currentUser.value = user
        return user
    }

    suspend fun logout() {
        prefs.clearSession()
        _currentUser.value = null
    }

    suspend fun expireSession(token: String): Boolean {
        // currentUser is cleared and lockBackup is called only when clearSession returns true for
        // this token; otherwise nothing changes.
        if (!prefs.clearSession(token)) return false
        _currentUser.value = null
        api.lockBackup()
        return true
    }

    /**
     * Saves the token and user fields first, then updates the in-memory user and backup settings.
     */
    private suspend fun persist(token: String, user: User) {
        prefs.saveSession(token, user.id, user.username, user.displayName)
        remember(user)
    }

    private suspend fun remember(user: User) {
        _currentUser.value = user
        prefs.setBackupEnabled(user.backupEnabled)
        // Turning backup off also resets the announced flag; turning it on leaves that flag
        // unchanged.
        if (!user.backupEnabled) prefs.setBackupAnnounced(false)
    }
}
