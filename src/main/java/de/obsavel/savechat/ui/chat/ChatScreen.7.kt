/*
 * Collects the chat view's helpers: one composable renders a call entry as a centred pill, and
 * plain functions work out bubble corner shapes, same-day checks, previews, durations and sizes. A
 * call row reads the outcome stored in the message text, which may carry a "video:" prefix, and
 * maps it to an icon, a label and a tint. The media helpers do one of three things: queue a
 * download into the public Downloads folder, pass a URL to another app through ACTION_VIEW, or
 * build a FileProvider URI in the cache for a camera capture. Download and open failures are
 * caught and at most reported by a toast.
 */
package de.obsavel.savechat.ui.chat

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.misc.formatMessageTime
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.io.File
import java.util.Locale

/** Eine Anruf-Zeile, zentriert in der Chat-Ansicht — im Bubble-Stil der App,
 *  in Fehlerfarbe wenn eingehend und nicht angenommen. */
@Composable
private fun CallEventRow(message: Message, outgoing: Boolean) {
    val colors = SaveChatTheme.colors
    // The prefix picks the video icon and is then stripped, so voice and video calls compare the
    // same outcome strings; "video:abgelehnt" gives video=true and outcome "abgelehnt".
    val video = message.text.startsWith("video:")
    val outcome = message.text.removePrefix("video:")
    val answered = outcome == "angenommen"
    // Any outcome other than the three known strings falls through to the missed or no-answer
    // label. The duration is whole seconds from mediaDurationMs: 125000 ms becomes "2:05 min",
    // while 900 ms truncates to 0 and drops the suffix.
    val label = when (outcome) {
        "angenommen" -> (if (outgoing) "Ausgehender Anruf" else "Angenommen") +
            (if ((message.mediaDurationMs / 1000).toInt() > 0) " · ${formatSeconds((message.mediaDurationMs / 1000).toInt())} min" else "")
        "abgelehnt" -> if (outgoing) "Abgewiesen" else "Abgelehnt"
        "nicht_erreichbar" -> "Nicht erreichbar"
        else -> if (outgoing) "Keine Antwort" else "Verpasster Anruf"
    }
    // Only incoming calls that were not answered use the error colour.
    val tint = if (answered || outgoing) colors.textSecondary else MaterialTheme.colorScheme.error
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surfaceElevated)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painterResource(if (video) R.drawable.ic_videocall else R.drawable.ic_call),
                null,
                Modifier.size(15.dp),
                tint = tint,
            )
            Spacer(Modifier.width(8.dp))
            Text(label, style = MaterialTheme.typography.labelMedium, color = tint)
            Spacer(Modifier.width(8.dp))
            Text(
                formatMessageTime(message.sentAt),
                style = MaterialTheme.typography.labelSmall,
                color = colors.textSecondary,
            )
        }
    }
}

/** Abgerundete Bubble: auf der Absenderseite sind die obere Ecke jeder
 *  Folge-Nachricht und die untere Ecke der letzten Nachricht einer Reihe
 *  kleiner gerundet. */
private fun bubbleShape(own: Boolean, startsGroup: Boolean, endsGroup: Boolean): RoundedCornerShape {
    val big = 18.dp
    val small = 6.dp
    // For example, an own message in the middle of a run (startsGroup and endsGroup false) gets a
    // 6 dp top end and 18 dp elsewhere, while a single incoming message (both true) gets a 6 dp
    // bottom start.
    return RoundedCornerShape(
        topStart = if (own || startsGroup) big else small,
        topEnd = if (own && !startsGroup) small else big,
        bottomEnd = if (own && endsGroup) small else big,
        bottomStart = if (!own && endsGroup) small else big,
    )
}

private fun sameDay(a: Long, b: Long): Boolean {
    // Both timestamps use the default time zone, and year is compared alongside day-of-year so the
    // same date in different years does not match.
    val ca = java.util.Calendar.getInstance().apply { timeInMillis = a }
    val cb = java.util.Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR) &&
        ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR)
}

/** Kurzvorschau einer Nachricht: Anrufe erscheinen als "Anruf", alle anderen
 *  Nachrichten nutzen denselben Fallback wie die Chatliste ("shortPreview"). */
private fun previewOf(msg: Message): String {
    // The call check runs first, so call messages never reach shortPreview.
    if (msg.kind == "call") return "Anruf"
    return shortPreview(msg)
}

/**
 * Minutes are not folded into hours, so 3725 s gives "62:05"; the fixed locale keeps output
 * independent of the device setting.
 */
private fun formatSeconds(seconds: Int) = "%d:%02d".format(Locale.GERMANY, seconds / 60, seconds % 60)

/**
 * Any other reply kind, including null, shows the quoted text, or an empty string if there is
 * none.
 */
private fun quotedPreview(msg: Message): String = when {
    msg.replyToKind == "audio" -> "Sprachnachricht"
    msg.replyToKind == "image" -> "Bild"
    msg.replyToKind == "video" -> "Video"
    msg.replyToKind == "location" -> "📍 Standort"
    else -> msg.replyToText ?: ""
}

/** Eindeutiger Zielpfad im Cache-Ordner für ein per Kamera aufgenommenes
 *  Medium (Foto/Video). */
private fun newCaptureUri(context: Context, extension: String): Uri {
    // mkdirs runs on every call so the folder exists; the millisecond timestamp keeps names
    // distinct except for captures in the same millisecond.
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(dir, "SentChat_${System.currentTimeMillis()}.$extension")
    // getUriForFile throws if no provider with this authority is configured to cover the cache
    // camera folder.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Laedt die Datei einer Nachricht ueber den DownloadManager in den
 *  Ordner Downloads/SentChat. */
fun downloadFile(context: Context, msg: Message) {
    // With no URL the function returns silently, without a toast.
    val url = ServiceLocator.api.mediaUrl(msg.mediaId) ?: return
    // Characters not allowed in file names become underscores, so "a/b:c.pdf" becomes "a_b_c.pdf";
    // a missing name becomes "datei".
    val name = (msg.mediaName ?: "datei").replace(Regex("[\\\\/:*?\"<>|]"), "_")
    // Any exception from building or enqueuing the request is turned into the failure toast.
    runCatching {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setMimeType(msg.mediaMime ?: "application/octet-stream")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SentChat/$name")
        (context.getSystemService(DownloadManager::class.java)).enqueue(request)
        // This confirms only that the download was queued; the system notification reports
        // completion.
        Toast.makeText(context, "Wird in „Downloads/SentChat“ gespeichert …", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "Download nicht möglich", Toast.LENGTH_SHORT).show()
    }
}

/** Oeffnet ein Medium extern in einer passenden App. Wirft keine Exception
 *  wenn keine App zur Anzeige installiert ist — gibt stillschweigend auf. */
private fun openExternally(context: Context, url: String, mime: String?) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime ?: "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Throwable) { /* Keine passende App installiert - still aufgeben */ }
}

/** Lesbare Groessenangabe (KB/MB) fuer Datei- und Medien-Metadaten. */
private fun formatSize(bytes: Long) = when {
    // Thresholds use 1024, and the German locale gives a decimal comma: 1572864 bytes gives "1,5
    // MB", 1536 gives "2 KB", and zero or negative sizes give an empty string.
    bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.GERMANY, bytes / (1024.0 * 1024))
    bytes >= 1024 -> "%.0f KB".format(Locale.GERMANY, bytes / 1024.0)
    bytes > 0 -> "$bytes B"
    else -> ""
}
