/*
 * Mirrors stored preferences as StateFlows that begin collecting when the view model is built and
 * hold fixed fallbacks until the store emits. Each action launches a coroutine on viewModelScope
 * that writes back to the store. Picked images are copied on the IO dispatcher into private
 * storage, their path is stored, and older copies are then deleted. Logout ends the server session
 * or queues a retry before clearing local state.
 */
package de.obsavel.savechat.ui.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.push.PushTokens
import de.obsavel.savechat.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Settings state and actions: theme, profile, server URL, TURN credentials,
 * media saving toggles, backgrounds, accent color and logout.
 */
class SettingsViewModel : ViewModel() {
    private val prefs = ServiceLocator.prefs

    /**
     * Eager sharing starts collection at construction, so DARK is shown only until the stored mode
     * is first emitted.
     */
    val themeMode: StateFlow<ThemeMode> = prefs.themeMode.stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.DARK)
    val displayName: StateFlow<String?> = prefs.displayName.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Only a null stored URL maps to the default, so an empty string is passed through unchanged,
     * unlike the TURN fields.
     */
    val serverUrl: StateFlow<String> = prefs.serverUrl.map { it ?: "https://messenger.example" }.stateIn(viewModelScope, SharingStarted.Eagerly, "https://messenger.example")

    /** Connection state of the chat socket. */
    val connected: StateFlow<Boolean> = ServiceLocator.chats.socket.connected

    /**
     * Stays null until a fetch succeeds. It is declared before the init block so that it already
     * exists when refreshProfile runs from there.
     */
    private val _profile = MutableStateFlow<User?>(null)
    val profile = _profile.asStateFlow()
    init { refreshProfile() }

    val accent: StateFlow<Long?> = prefs.accentColor.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val chatBackground: StateFlow<String?> = prefs.chatBackground.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Null or blank values both fall back to the default, so a stored "  " shows the default
     * rather than spaces.
     */
    val turnUrl = prefs.turnUrl.map { it?.takeIf(String::isNotBlank) ?: "turn:203.0.113.10:3478" }.stateIn(viewModelScope, SharingStarted.Eagerly, "turn:203.0.113.10:3478")
    /**
     * Missing or blank credentials become an empty string, so collectors never see null.
     */
    val turnUser = prefs.turnUser.map { it?.takeIf(String::isNotBlank) ?: "" }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val turnPassword = prefs.turnPassword.map { it?.takeIf(String::isNotBlank) ?: "" }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val saveImages = prefs.saveImages.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val saveVideos = prefs.saveVideos.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val appBackground: StateFlow<String?> = prefs.appBackground.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Any exception from the fetch is caught and dropped, so the previous profile is kept and only
     * a successful result replaces it.
     */
    fun refreshProfile() = viewModelScope.launch { runCatching { ServiceLocator.api.me() }.onSuccess { _profile.value = it } }
    fun setTheme(mode: ThemeMode) = viewModelScope.launch { prefs.setThemeMode(mode) }
    fun saveTurn(url: String, user: String, password: String) = viewModelScope.launch { prefs.setTurn(url, user, password) }
    fun setSaveImages(value: Boolean) = viewModelScope.launch { prefs.setSaveImages(value) }
    fun setSaveVideos(value: Boolean) = viewModelScope.launch { prefs.setSaveVideos(value) }
    fun setAccent(argb: Long) = viewModelScope.launch { prefs.setAccentColor(argb) }

    fun setChatBackground(context: Context, uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        runCatching {
            // Earlier copies are deleted once the new one is saved so only one copy is kept, and the
            // timestamped name makes the stored path change on every pick.
            val target = File(context.filesDir, "chat_background_${System.currentTimeMillis()}.jpg")
            // The elvis fires only when openInputStream returns null. The resulting error is
            // caught by runCatching, so nothing is stored and older copies stay.
            context.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
                ?: error("Bild nicht lesbar")
            // The path is stored before the cleanup, so the preference never refers to a file that
            // has already been deleted.
            prefs.setChatBackground(target.absolutePath)
            // listFiles returns null if the directory cannot be read, in which case cleanup is
            // skipped.
            context.filesDir.listFiles { f -> f.name.startsWith("chat_background_") && f != target }?.forEach(File::delete)
        }
    }

    /** Clears the selected chat background. */
    fun clearChatBackground() = viewModelScope.launch { prefs.setChatBackground(null) }

    /**
     * Copies the picked image into the app's private storage, replacing earlier
     * copies, and saves its path as the app background.
     */
    fun setAppBackground(context: Context, uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        runCatching {
            val target = File(
                context.filesDir,
                "app_background_${System.currentTimeMillis()}.jpg",
            )

            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: error("Bild nicht lesbar")

            // The same order as for the chat background applies: the path is stored first, and
            // then every other app_background_ file is deleted.
            prefs.setAppBackground(target.absolutePath)

            context.filesDir.listFiles { file ->
                file.name.startsWith("app_background_") && file != target
            }?.forEach(File::delete)
        }
    }

    /** Saves one of the bundled background presets by its index. */
    fun setAppBackgroundPreset(index: Int) = viewModelScope.launch {
        // This shares the preference with file paths and is marked by a prefix: index 2 is saved
        // as "preset:2".
        prefs.setAppBackground("preset:$index")
    }

    /** Restores the default app background. */
    fun clearAppBackground() = viewModelScope.launch {
        prefs.setAppBackground(null)
    }

    fun setServerUrl(url: String) = viewModelScope.launch {
        // The URL is written before the socket is stopped and started again.
        prefs.setServerUrl(url)
        ServiceLocator.chats.socket.disconnect()
        ServiceLocator.chats.start()
    }

    fun logout(onDone: () -> Unit) = viewModelScope.launch {
        // The token is read before any of the clearing steps below.
        val token = prefs.currentToken()
        PushTokens.unregister()
        if (token != null) {
            // Waits at most 4,000 ms. A timeout yields null, and any result other than true counts
            // as not ended.
            val ended = withTimeoutOrNull(4_000) { ServiceLocator.api.endSession(token) } == true
            if (!ended) {
                // The server did not confirm the logout in time: queue it for a later retry.
                ServiceLocator.pendingSessionLogouts.enqueue(token)
                ServiceLocator.pendingSessionLogouts.schedule()
            }
        }
        // Local state is cleared only after the server call finishes or times out, and onDone runs
        // last.
        ServiceLocator.chats.stop()
        ServiceLocator.friends.clear()
        ServiceLocator.events.clear()
        ServiceLocator.auth.logout()
        onDone()
    }
}
