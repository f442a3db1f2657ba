package de.obsavel.savechat.data.repository

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import de.obsavel.savechat.data.model.BackupStats
import de.obsavel.savechat.data.model.StorageInfo
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sichert die Fotos und Videos des Geräts (MediaStore) in die Sicherung auf dem Server. Dateien,
 * die dort schon liegen (gleicher Ordner, Name und Größe), werden übersprungen.
 */
class BackupRepository(
    private val context: Context,
    private val api: ApiClient,
    private val scope: CoroutineScope,
) {
    private val _progress = MutableStateFlow(BackupProgress())
    val progress: StateFlow<BackupProgress> = _progress.asStateFlow()

    private val _stats = MutableStateFlow(BackupStats(0, 0, 0))
    val stats: StateFlow<BackupStats> = _stats.asStateFlow()

    private val _storage = MutableStateFlow(StorageInfo(0, 0, 0, 0, 0))
    val storage: StateFlow<StorageInfo> = _storage.asStateFlow()

    private var job: Job? = null

    /** One device file found in the MediaStore. */
    private class DeviceFile(val uri: Uri, val name: String, val folder: String, val mime: String, val size: Long, val takenAt: Long)

    /** Loads the backup figures and the account storage; failures keep the last values. */
    fun refreshStats() {
        scope.launch {
            runCatching { api.backupStats() }.onSuccess { _stats.value = it }
            runCatching { api.storage() }.onSuccess { _storage.value = it }
        }
    }

    /** Shows [text] as the status line. */
    fun showMessage(text: String) {
        _progress.value = _progress.value.copy(message = text)
    }

    fun cancel() {
        job?.cancel()
        job = null
        // Counters are kept, so the UI still shows how far the backup got.
        _progress.value = _progress.value.copy(running = false, currentFile = null, message = "Abgebrochen.")
        refreshStats()
    }

    /** Starts the backup of the chosen kinds; a second start while one runs is ignored. */
    fun start(images: Boolean, videos: Boolean) {
        if (job?.isActive == true) return
        if (!images && !videos) {
            showMessage("Wähle Bilder oder Videos aus.")
            return
        }
        job = scope.launch(Dispatchers.IO) {
            _progress.value = BackupProgress(running = true, message = "Dateien werden gesucht …")
            val files = try {
                (if (images) query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) else emptyList()) +
                    (if (videos) query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) else emptyList())
            } catch (e: SecurityException) {
                _progress.value = BackupProgress(message = "Kein Zugriff auf deine Fotos/Videos.")
                return@launch
            }
            _progress.value = BackupProgress(running = true, total = files.size, startedAt = System.currentTimeMillis())
            for (file in files) {
                if (!isActive) return@launch
                _progress.value = _progress.value.copy(currentFile = file.name)
                val result = runCatching {
                    if (api.backupExists(file.folder, file.name, file.size)) return@runCatching false
                    api.uploadBackup(file.folder, file.name, file.mime, file.size, file.takenAt) {
                        context.contentResolver.openInputStream(file.uri) ?: error("Datei nicht lesbar")
                    }
                    true
                }
                // A cancel during the upload ends it here; it is no failure, and cancel() has set the status.
                if (!isActive) return@launch
                _progress.value = _progress.value.let { p ->
                    when {
                        result.isFailure -> p.copy(failed = p.failed + 1, lastError = reason(result.exceptionOrNull()))
                        result.getOrNull() == true -> p.copy(uploaded = p.uploaded + 1, uploadedBytes = p.uploadedBytes + file.size)
                        else -> p.copy(skipped = p.skipped + 1)
                    }
                }
            }
            if (!isActive) return@launch
            val done = _progress.value
            _progress.value = done.copy(
                running = false, currentFile = null,
                message = buildString {
                    append("Fertig: ${done.uploaded} hochgeladen")
                    if (done.skipped > 0) append(", ${done.skipped} schon gesichert")
                    if (done.failed > 0) append(", ${done.failed} fehlgeschlagen")
                },
            )
            refreshStats()
        }
    }

    private fun reason(error: Throwable?): String =
        (error as? ApiException)?.serverMessage ?: "Server nicht erreichbar."

    /** All files of one collection, oldest first; the folder is the MediaStore bucket. */
    private fun query(collection: Uri): List<DeviceFile> {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        )
        val out = mutableListOf<DeviceFile>()
        context.contentResolver.query(collection, projection, null, null, "${MediaStore.MediaColumns._ID} ASC")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                out += DeviceFile(
                    uri = ContentUris.withAppendedId(collection, id),
                    name = c.getString(1) ?: "datei-$id",
                    folder = c.getString(5).orEmpty(),
                    mime = c.getString(2) ?: "application/octet-stream",
                    size = c.getLong(3),
                    takenAt = c.getLong(4),
                )
            }
        }
        return out
    }
}
