/*
 * Exposes backup and restore state to the UI and forwards user actions to the backup and restore
 * repositories taken from the service locator. The progress, stats and storage flows come straight
 * from those repositories. The image and video choices are read from preferences. The backup
 * password is saved through the API, which has its own error and saved flags for the UI to
 * observe. Stats are refreshed once at construction and again after each successful password save.
 */
package de.obsavel.savechat.ui.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.BackupStats
import de.obsavel.savechat.data.model.StorageInfo
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.data.repository.BackupProgress
import de.obsavel.savechat.data.repository.RestoreProgress

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class BackupViewModel : ViewModel() {
    private val prefs = ServiceLocator.prefs
    private val repo = ServiceLocator.backup
    val progress: StateFlow<BackupProgress> = repo.progress
    val stats: StateFlow<BackupStats> = repo.stats
    val storage: StateFlow<StorageInfo> = repo.storage
    private val restoreRepo = ServiceLocator.restore
    val restoreProgress: StateFlow<RestoreProgress> = restoreRepo.progress

    fun startRestore() { restoreRepo.start() }
    fun cancelRestore() { restoreRepo.cancel() }

    val images: StateFlow<Boolean> =
        prefs.backupImages.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val videos: StateFlow<Boolean> =
        prefs.backupVideos.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // null = kein Fehler; sonst Text zum Anzeigen.
    private val _passwordError = MutableStateFlow<String?>(null)
    val passwordError: StateFlow<String?> = _passwordError.asStateFlow()
    // true = Passwort wurde gerade erfolgreich gespeichert.
    private val _passwordSaved = MutableStateFlow(false)
    val passwordSaved: StateFlow<Boolean> = _passwordSaved.asStateFlow()

    fun savePassword(password: String, current: String?) {
        // Checked locally before any network call; for example, a three-character password sets
        // the error and nothing is sent.
        if (password.length < 4) {
            _passwordError.value = "Mindestens 4 Zeichen."
            return
        }
        viewModelScope.launch {
            runCatching { ServiceLocator.api.setBackupPassword(password, current) }
                .onSuccess {
                    _passwordError.value = null
                    _passwordSaved.value = true
                    repo.refreshStats()
                }
                .onFailure { e ->
                    _passwordError.value = (e as? ApiException)
                        ?.serverMessage ?: "Passwort konnte nicht gespeichert werden."
                }
        }
    }
    /**
     * Resets the saved flag, which otherwise stays true after a success.
     */
    fun consumePasswordSaved() { _passwordSaved.value = false }
    fun clearPasswordError() { _passwordError.value = null }

    init { repo.refreshStats() }

    fun setImages(value: Boolean): Job = viewModelScope.launch { prefs.setBackupImages(value) }
    fun setVideos(value: Boolean): Job = viewModelScope.launch { prefs.setBackupVideos(value) }
    /**
     * Passes the media choices currently held in the preference flows.
     */
    fun start() { repo.start(images.value, videos.value) }
    fun cancel() { repo.cancel() }
    fun permissionDenied() {
        repo.showMessage(
            "Kein Zugriff auf deine Fotos/Videos. Erlaube ihn in den App-Einstellungen unter Berechtigungen."
        )
    }
    fun refreshStats() { repo.refreshStats() }
}
