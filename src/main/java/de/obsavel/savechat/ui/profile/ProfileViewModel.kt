/*
 * Holds the state of a profile editing screen in StateFlows and sends each change to the API
 * returned by ServiceLocator. Every remote call runs in viewModelScope, and its failure is turned
 * into a German text in error instead of being thrown. Most successful results pass through apply,
 * which copies the returned User into the editable flows and the stored session. Avatar and cover
 * uploads run on Dispatchers.IO and set busy for as long as they run. Edits to the name or status
 * clear message and error through clearHints.
 */
package de.obsavel.savechat.ui.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.FavoriteSong
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.max

class ProfileViewModel : ViewModel() {
    private val api = ServiceLocator.api
    private val prefs = ServiceLocator.prefs

    private val _user = MutableStateFlow<User?>(null)
    val user = _user.asStateFlow()

    private val _displayName = MutableStateFlow("")
    val displayName = _displayName.asStateFlow()

    private val _status = MutableStateFlow("")
    val status = _status.asStateFlow()

    private val _showLastSeen = MutableStateFlow(true)
    val showLastSeen = _showLastSeen.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /**
     * The profile is fetched as soon as the ViewModel is built, so the flows fill without an
     * explicit call.
     */
    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            runCatching { api.me() }
                .onSuccess { apply(it) }
                .onFailure { _error.value = "Profil konnte nicht geladen werden." }
        }
    }

    fun onDisplayNameChange(value: String) {
        // Longer input is cut rather than rejected: a 45-character name keeps its first 40
        // characters. Clearing the hints hides an earlier success or error once the user types
        // again.
        _displayName.value = value.take(40)
        clearHints()
    }

    fun onStatusChange(value: String) {
        _status.value = value.take(140)
        clearHints()
    }

    /**
     * Returns the preview without changing any state, and failures reach the caller.
     */
    suspend fun previewFavoriteSong(url: String): FavoriteSong = api.previewFavoriteSong(url)

    suspend fun saveFavoriteSong(url: String) {
        // Only _user is replaced here. The name, status and last-seen flows and the stored session
        // stay as they are, and any exception goes to the caller.
        _user.value = ServiceLocator.auth.setFavoriteSong(url)
    }

    fun setShowLastSeen(value: Boolean) {
        // The switch changes at once, before the request finishes. The onFailure branch below
        // flips it back if the request fails.
        _showLastSeen.value = value
        viewModelScope.launch {
            runCatching {
                api.updateProfile(
                    showLastSeen = value,
                )
            }
                .onSuccess { _user.value = it }
                .onFailure {
                    _showLastSeen.value = !value
                    _error.value = "Einstellung konnte nicht gespeichert werden."
                }
        }
    }

    fun save() {
        val name = _displayName.value.trim()
        // The length is checked after trimming, so "  a " becomes "a" and is rejected without a
        // request and without setting busy.
        if (name.length < 2) {
            _error.value = "Der Anzeigename braucht mindestens 2 Zeichen."
            return
        }
        viewModelScope.launch {
            _busy.value = true
            runCatching {
                api.updateProfile(
                    displayName = name,
                    status = _status.value.trim(),
                )
            }
                .onSuccess {
                    apply(it)
                    _message.value = "Profil gespeichert."
                }
                .onFailure { error ->
                    _error.value = (error as? ApiException)?.serverMessage ?: "Speichern fehlgeschlagen."
                }
            // Runs after either branch, so busy is reset on both success and failure.
            _busy.value = false
        }
    }

    fun uploadAvatarFile(file: File) {
        viewModelScope.launch(Dispatchers.IO) {
            _busy.value = true
            runCatching {
                // The content type is always sent as image/jpeg, whatever the file holds. The
                // stream is passed as a lambda, so the API decides when to open it.
                val updated = api.uploadAvatar(file.name, "image/jpeg", file.length()) { file.inputStream() }
                apply(updated)
                _message.value = "Profilbild aktualisiert."
            }.onFailure { error ->
                _error.value = (error as? ApiException)?.let { "Server meldet: ${it.serverMessage}" }
                    ?: "Profilbild-Upload fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}"
            }
            // The file is deleted whether or not the upload worked, so the caller must not reuse
            // it.
            file.delete()
            _busy.value = false
        }
    }

    fun uploadAvatar(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            _busy.value = true
            runCatching {
                val updated = api.uploadAvatar(context, uri)
                apply(updated)
                _message.value = "Profilbild aktualisiert."
            }.onFailure { error ->
                _error.value = (error as? ApiException)?.let { "Server meldet: ${it.serverMessage}" }
                    ?: "Profilbild-Upload fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}"
            }
            _busy.value = false
        }
    }

    fun uploadCover(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            _busy.value = true
            runCatching {
                // Downscale and re-encode as JPEG before uploading.
                val out = java.io.File(context.cacheDir, "cover_${System.currentTimeMillis()}.jpg")
                // Only the image dimensions are read here, not its pixels, so the sample size can
                // be chosen before the full decode.
                val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use {
                    android.graphics.BitmapFactory.decodeStream(it, null, bounds)
                }
                var sample = 1
                // The sample doubles while halving once more would still leave the longer side at
                // 1600 or above. For a 5000x3000 image, 5000/2=2500 raises the sample to 2, then
                // 5000/4=1250 stops, so the decode is about 2500 wide. If the dimensions could not
                // be read, the loop never runs and the sample stays 1.
                while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
                // error() throws IllegalStateException, and its message appears in the upload
                // failure text.
                val bitmap = context.contentResolver.openInputStream(uri)?.use {
                    android.graphics.BitmapFactory.decodeStream(
                        it,
                        null,
                        android.graphics.BitmapFactory.Options().apply { inSampleSize = sample },
                    )
                } ?: error("Bild nicht lesbar")
                out.outputStream().use { stream ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, stream)
                }
                // The bitmap is no longer needed once it is written as JPEG at quality 85.
                bitmap.recycle()
                // The finally block removes the temporary JPEG even when the upload throws, and
                // the exception still reaches onFailure.
                val updated = try {
                    api.uploadCover(out.length()) { out.inputStream() }
                } finally {
                    out.delete()
                }
                apply(updated)
                // The account is refreshed after the local flows and session have been updated.
                ServiceLocator.auth.refreshAccount()
                _message.value = "Titelbild aktualisiert."
            }.onFailure { error ->
                _error.value = (error as? ApiException)?.let { "Server meldet: ${it.serverMessage}" }
                    ?: "Titelbild-Upload fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}"
            }
            _busy.value = false
        }
    }

    fun removeCover() {
        viewModelScope.launch {
            runCatching { api.removeCover() }
                .onSuccess {
                    apply(it)
                    ServiceLocator.auth.refreshAccount()
                }
                .onFailure { _error.value = "Titelbild konnte nicht entfernt werden." }
        }
    }

    fun setMood(text: String, emoji: String?, hours: Int) {
        viewModelScope.launch {
            runCatching<User> {
                // A null emoji is sent as an empty string.
                api.updateProfile(
                    mood = text,
                    moodEmoji = emoji ?: "",
                    moodHours = hours
                )
            }
                .onSuccess {
                    apply(it)
                    ServiceLocator.auth.refreshAccount()
                    // Blank text is taken to mean the status was cleared, which is why the
                    // confirmation changes.
                    _message.value = if (text.isBlank()) "Status entfernt." else "Status gesetzt."
                }
                .onFailure { _error.value = "Status konnte nicht gespeichert werden." }
        }
    }

    /**
     * Overwrites all editable flows with the server's values, so any unsaved edits to the name or
     * status are lost. The session is saved again only when a token is present.
     */
    private suspend fun apply(user: User) {
        _user.value = user
        _displayName.value = user.displayName
        _status.value = user.status.orEmpty()
        _showLastSeen.value = user.showLastSeen
        // Update the stored session with the new profile data.
        prefs.currentToken()?.let { prefs.saveSession(it, user.id, user.username, user.displayName) }
    }

    /**
     * Public so that the screen can dismiss a shown hint; both edit handlers also call it.
     */
    fun clearHints() {
        _message.value = null
        _error.value = null
    }
}
