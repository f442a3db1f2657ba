/*
 * Restores backed-up items from the server into shared Pictures or Movies storage under
 * SentChat/<folder>. start launches one IO coroutine that pages through all metadata with loadAll,
 * then restores the items one after another and publishes counts through the progress StateFlow.
 * restore writes through MediaStore inserts on Android Q and later, or straight to public files on
 * older versions. Each path returns false when the item is already present, and that counts as
 * skipped. A start call made while a run is active is ignored, and cancel stops the current job.
 */
package de.obsavel.savechat.data.repository

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import de.obsavel.savechat.data.model.BackupItem
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ApiException
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Lädt alles aus der Sicherung und legt es in der Galerie unter
 * Pictures bzw. Movies/SentChat/<Unterordner> ab – inkl. der ursprünglichen Ordnerstruktur. */
class RestoreRepository(
    private val context: Context,
    private val api: ApiClient,
    private val scope: CoroutineScope,
) {

    /**
     * Each update replaces the whole value, usually by copy, so collectors always see a complete
     * snapshot.
     */
    private val _progress = MutableStateFlow(RestoreProgress())
    val progress: StateFlow<RestoreProgress> = _progress.asStateFlow()

    /**
     * Holds the most recent run; start uses it both to refuse overlapping runs and to wait for a
     * cancelled predecessor.
     */
    private var job: Job? = null

    fun cancel() {
        // Progress is marked stopped right away, without waiting for the job to actually finish.
        job?.cancel()
        _progress.value = _progress.value.copy(
            running = false, message = "Abgebrochen.",
        )
    }

    /** Stellt alles wieder her – optional nur aus einem Ordner-Baum. */
    fun start(folder: String? = null) {
        // A cancelled job that is still unwinding reports isActive false, so a new run may start
        // here and then waits at join below.
        if (job?.isActive == true) return
        val previous = job
        job = scope.launch(Dispatchers.IO) {
            // Waiting first keeps the previous job's late progress writes from mixing into this
            // run's fresh counters.
            previous?.join()
            _progress.value = RestoreProgress(running = true, message = "Sicherung wird gelesen …")

            val items = try {
                loadAll(folder)
            } catch (e: Throwable) {
                // Cancellation is rethrown so that cancel ends the coroutine instead of showing an
                // error message.
                if (e is CancellationException) throw e
                // HTTP 403 means the backup is locked; every other failure is reported as the
                // server being unreachable.
                val msg = if (e is ApiException && e.status == 403)
                    "Sicherung ist gesperrt – öffne zuerst die Galerie und entsperre sie."
                else "Server nicht erreichbar."
                _progress.value = RestoreProgress(message = msg)
                return@launch
            }

            _progress.value = RestoreProgress(running = true, total = items.size)

            for (item in items) {
                // This is checked only between items, so an item whose download has already begun
                // finishes first.
                if (!isActive) return@launch
                _progress.value = _progress.value.copy(currentFile = item.name)
                // runCatching turns any exception into a failed count, so one bad item does not
                // stop the rest.
                val result = runCatching { restore(item) }
                _progress.value = _progress.value.let { p ->
                    when {
                        result.isFailure -> p.copy(failed = p.failed + 1)
                        // restore returns true for a new file and false for one that already
                        // existed, which counts as skipped.
                        result.getOrNull() == true -> p.copy(restored = p.restored + 1)
                        else -> p.copy(skipped = p.skipped + 1)
                    }
                }
            }

            val done = _progress.value
            _progress.value = done.copy(
                running = false, currentFile = null,
                message = buildString {
                    append("Fertig: ")
                    append("${done.restored} wiederhergestellt")
                    // Example: 5 restored, 2 skipped and 0 failed gives "Fertig: 5
                    // wiederhergestellt, 2 schon vorhanden".
                    if (done.skipped > 0) append(", ${done.skipped} schon vorhanden")
                    if (done.failed > 0) append(", ${done.failed} fehlgeschlagen")
                },
            )
        }
    }

    /** Alle Metadaten seitenweise – ganz oder nur ein Ordner-Baum. */
    private suspend fun loadAll(folder: String?): List<BackupItem> {
        val result = mutableListOf<BackupItem>()
        var offset = 0
        val pageSize = 300
        while (true) {
            val batch = api.backupItems(folder = folder, limit = pageSize, offset = offset)
            result += batch
            // A short page ends the loop. For 650 items the offsets are 0, 300 and 600, and the
            // last page has 50. An exact multiple of 300 costs one extra request that returns an
            // empty page.
            if (batch.size < pageSize) break
            offset += batch.size
        }
        return result
    }

    /** true = neu gespeichert, false = war schon vorhanden. */
    private suspend fun restore(item: BackupItem): Boolean {
        // Items with a blank folder are grouped under "Sonstige".
        val folderName = item.folder.ifBlank { "Sonstige" }
        val isVideo = item.isVideo
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            restoreScoped(item, folderName, isVideo)
        } else {
            restoreLegacy(item, folderName, isVideo)
        }
    }

    private suspend fun restoreScoped(
        item: BackupItem, folderName: String, isVideo: Boolean,
    ): Boolean {
        // Example: an image in folder "Family" goes to Pictures/SentChat/Family.
        val relativePath = (if (isVideo) Environment.DIRECTORY_MOVIES
        else Environment.DIRECTORY_PICTURES) + File.separator + ROOT_DIR +
            File.separator + folderName
        if (existsInMediaStore(item.name, relativePath)) return false

        val collection = if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, item.name)
            put(MediaStore.MediaColumns.MIME_TYPE, item.mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // While IS_PENDING is 1 the entry stays hidden from other apps; it is cleared at the
            // end, after the download completes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = context.contentResolver.insert(collection, values)
            ?: error("Ziel konnte nicht angelegt werden")
        try {
            val stream = context.contentResolver.openOutputStream(uri)
                ?: error("Ziel nicht beschreibbar")
            stream.use { out ->
                api.downloadBackup(item.key, out)
            }
        } catch (e: Throwable) {
            // The half-written entry is removed so a later run does not see it as already present;
            // rethrowing counts it as failed.
            context.contentResolver.delete(uri, null, null)
            throw e
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        context.contentResolver.update(uri, values, null, null)
        return true
    }

    private suspend fun restoreLegacy(
        item: BackupItem, folderName: String, isVideo: Boolean,
    ): Boolean {
        @Suppress("DEPRECATION")
        val base = Environment.getExternalStoragePublicDirectory(
            if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
        )
        val root = File(base, ROOT_DIR)
        val dir = File(root, folderName)
        val file = File(dir, item.name)
        // Comparing canonical paths rejects item names containing ".." or separators that would
        // land outside SentChat.
        if (!isInside(root, file)) error("Ungültiger Zielpfad")
        dir.mkdirs()
        // Only a non-empty file counts as present, so a zero-length leftover is overwritten.
        if (file.exists() && file.length() > 0) return false
        try {
            FileOutputStream(file).use { out -> api.downloadBackup(item.key, out) }
        } catch (e: Throwable) {
            // The partial file is deleted so the next run tries the item again.
            file.delete()
            throw e
        }
        return true
    }

    private fun isInside(root: File, file: File): Boolean {
        // The trailing separator keeps a sibling directory such as "SentChatX" from passing the
        // prefix test.
        val rootPath = root.canonicalPath + File.separator
        return file.canonicalPath.startsWith(rootPath)
    }

    /**
     * Both the image and video collections are searched. The "%" also matches deeper subfolders,
     * and any query error yields false, so the item is restored rather than skipped.
     */
    private fun existsInMediaStore(name: String, relativePath: String): Boolean = runCatching {
        val collections = listOf(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
        )
        collections.any { collection ->
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND " +
                    "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?",
                arrayOf(name, "$relativePath/%"),
                null,
            )?.use { it.count > 0 } ?: false
        }
    }.getOrDefault(false)

    companion object {
        private const val ROOT_DIR = "SentChat"
    }
}
