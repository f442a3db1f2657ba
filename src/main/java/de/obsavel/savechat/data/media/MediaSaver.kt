package de.obsavel.savechat.data.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ChatSocket
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

/**
 * Speichert Mediendateien in die Galerie. Es gibt nur den
 * Speicherort Galerie–Unterordner /SentChat.
 *
 *  - Automatisch: läuft dauerhaft im Hintergrund und prüft jede
 *    eingehende fremde Nachricht gegen die App-weite
 *    Speichern-Einstellung.
 *  - Manuell: speichert genau ein Medium auf Knopfdruck
 *    (saveManually), unabhängig von den Toggles.
 *
 * Nachrichten mit viewOnce und Nachrichten, die ein Ablaufdatum
 * haben (Timer), werden nie gespeichert.
 */
class MediaSaver(
    private val context: Context,
    private val api: ApiClient,
    private val prefs: AppPreferences,
    private val socket: ChatSocket,
    private val scope: CoroutineScope,
) {

    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** Statusmeldungen nach manuellem Speichern. */
    val events: SharedFlow<String> = _events.asSharedFlow()

    init {
        scope.launch {
            socket.frames.collect { frame ->
                val msg = frame.message ?: return@collect
                if (frame.type != "message") return@collect
                if (msg.senderId == prefs.userId.first()) return@collect
                autoSave(msg)
            }
        }
    }

    private suspend fun autoSave(msg: Message) {
        if (msg.viewOnce || msg.expiresAt > 0) return
        val shouldSave = when (msg.kind) {
            "image" -> prefs.saveImages.first()
            "video" -> prefs.saveVideos.first()
            else -> false
        }
        if (!shouldSave) return
        runCatching { save(msg) }
    }

    /** Manuelles Speichern eines einzelnen Mediums. */
    fun saveManually(message: Message) {
        if (message.viewOnce || message.expiresAt > 0) return
        scope.launch(Dispatchers.IO) {
            val result = runCatching { save(message) }
            _events.emit(
                when {
                    result.isFailure -> "Speichern fehlgeschlagen."
                    result.getOrNull() == false -> "Ist schon in der Galerie."
                    else -> "In der Galerie gespeichert."
                }
            )
        }
    }

    /** @return true, wenn neu gespeichert wurde; false, wenn schon vorhanden oder ohne Medium. */
    suspend fun save(message: Message): Boolean {
        val id = message.mediaId ?: return false
        val isVideo = message.kind == "video"
        val isAudio = message.kind == "audio"
        val name = message.mediaName?.takeIf { it.isNotBlank() } ?: defaultName(message, id)
        val mime = message.mediaMime ?: if (isVideo) "video/mp4" else if (isAudio) "audio/mp4" else "image/jpeg"

        val mediaDir = when {
            isVideo -> Environment.DIRECTORY_MOVIES
            isAudio -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_PICTURES
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStoragePublicDirectory(mediaDir), "SentChat")
                .also { it.mkdirs() }
            val file = File(dir, name)
            if (file.canonicalFile.parentFile != dir.canonicalFile) error("Ungültiger Dateiname")
            if (file.exists() && file.length() > 0) return false
            try {
                FileOutputStream(file).use { out -> api.downloadMedia(id, out) }
            } catch (e: Throwable) {
                file.delete()
                throw e
            }
            return true
        }

        val relPath = "$mediaDir${File.separator}SentChat"
        if (existsInMediaStore(name, relPath)) return false

        val collection = when {
            isVideo -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            isAudio -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri: Uri = context.contentResolver.insert(collection, values)
            ?: error("Ziel konnte nicht angelegt werden")
        try {
            val stream = context.contentResolver.openOutputStream(uri)
                ?: error("Ziel nicht beschreibbar")
            stream.use { out -> api.downloadMedia(id, out) }
        } catch (e: Throwable) {
            runCatching { context.contentResolver.delete(uri, null, null) }
            throw e
        }
        // Eintrag erst nach vollständigem Download freigeben
        context.contentResolver.update(
            uri,
            ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
            null,
            null,
        )
        return true
    }

    /** Festes Anzeigename-Muster: Zeitstempel + erste sechs Zeichen der Medien-ID. */
    private fun defaultName(msg: Message, id: String): String {
        val stamp = msg.sentAt
        val ext = when (msg.kind) {
            "video" -> "mp4"
            "audio" -> "m4a"
            else -> "jpg"
        }
        return "savechat_${stamp}_${id.take(6)}.$ext"
    }

    /** Prüft, ob ein gleichnamiges Medium schon im Ordner liegt; Fehler zählen als nicht vorhanden. */
    private fun existsInMediaStore(name: String, relPath: String): Boolean {
        return runCatching {
            val projection = arrayOf(MediaStore.MediaColumns._ID)
            val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?"
            val args = arrayOf(name, "$relPath/%")
            listOf(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ).any { uri ->
                context.contentResolver.query(uri, projection, selection, args, null)
                    ?.use { it.count > 0 } ?: false
            }
        }.getOrDefault(false)
    }
}
