package de.obsavel.savechat.data.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Vorschaubilder für Videos: ein Frame bei 1 s, als JPEG im Cache-Verzeichnis abgelegt und
 * je Schlüssel gemerkt.
 */
object VideoThumbnails {

    // Gemerkte Pfade je Mediendatei.
    private val known = LruCache<String, String>(200)
    /**
     * One Mutex per key, so the same video is never decoded twice at once while different videos
     * run in parallel; the map itself is guarded by synchronized.
     */
    private val locks = LinkedHashMap<String, Mutex>()
    // Number of callers currently holding or waiting on each key's Mutex; guarded by locks.
    private val lockUsers = HashMap<String, Int>()

    private fun lockFor(key: String): Mutex =
        synchronized(locks) {
            lockUsers[key] = (lockUsers[key] ?: 0) + 1
            locks.getOrPut(key) { Mutex() }
        }

    private fun releaseLock(key: String) {
        synchronized(locks) {
            val n = (lockUsers[key] ?: 1) - 1
            if (n <= 0) {
                lockUsers.remove(key)
                locks.remove(key)
            } else {
                lockUsers[key] = n
            }
        }
    }

    private fun cacheDir(context: Context): File =
        File(context.cacheDir, "video-thumbs").apply { mkdirs() }

    /** Pfad des Vorschaubilds für das Video unter [url]; wird bei Bedarf erzeugt und gespeichert.
     *  Liefert null, wenn kein Bild gelesen oder gespeichert werden konnte. */
    suspend fun forVideo(context: Context, mediaId: String, url: String): String? {
        known[mediaId]?.let { return it }
        val lock = lockFor(mediaId)
        return try { lock.withLock {
            // Nochmal nach dem Sperren: ein anderer Aufruf könnte das Bild schon erzeugt haben.
            known[mediaId]?.let { return@withLock it }
            val out = File(cacheDir(context), "$mediaId.jpg")
            // A non-empty file from an earlier run is reused; a zero-byte file is ignored and
            // written again.
            if (out.exists() && out.length() > 0) {
                out.absolutePath.also { known.put(mediaId, it) }.let { return@withLock it }
            }
            val frame = withContext(Dispatchers.IO) { extractFrame(url) } ?: return@withLock null
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    out.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 82, it) }
                }.isSuccess
            }
            // Only the file path is returned, so the bitmap can be freed here.
            frame.recycle()
            // The path is remembered only after a successful write, so a failed call returns null
            // and the next call tries again.
            if (saved) out.absolutePath.also { known.put(mediaId, it) } else null
        } } finally { releaseLock(mediaId) }
    }

    private fun extractFrame(url: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, emptyMap())
            // Nächster Sync-Frame bei 1 s.
            retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            // Sonst irgendein verfügbares Bild.
                ?: retriever.getFrameAtTime()
        } catch (t: Throwable) {
            Log.w(TAG, "Vorschaubild nicht lesbar", t); null
        } finally {
            // A failing release must not replace the frame or the null result.
            runCatching { retriever.release() }
        }
    }

    /** Frame einer lokalen Videodatei. */
    suspend fun forLocalFile(context: Context, key: String, path: String): String? =
        withContext(Dispatchers.IO) {
            // Shares the memory cache and folder with forVideo, so a key equal to a mediaId maps
            // to the same JPEG.
            known[key]?.let { return@withContext it }
            val out = File(cacheDir(context), "$key.jpg")
            if (out.exists() && out.length() > 0) {
                val cached = out.absolutePath
                known.put(key, cached)
                return@withContext cached
            }
            val retriever = MediaMetadataRetriever()
            val frame = try {
                retriever.setDataSource(path)
                retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: retriever.getFrameAtTime()
            } catch (_: Throwable) { null } finally { runCatching { retriever.release() } }
            frame ?: return@withContext null
            val saved = runCatching {
                out.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            }.isSuccess
            frame.recycle()
            if (saved) out.absolutePath.also { known.put(key, it) } else null
        }

    private const val TAG = "VideoThumbnails"
}
