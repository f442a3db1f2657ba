/*
 * Builds two settings pieces: a QR-based approval of a browser login and a storage screen for the
 * local cache and server usage. The login flow runs from the scanner result to a prefix check,
 * then to resolveWebLogin on the API, then to a confirmation dialog, and finally to
 * approveWebLogin, with the pending token and its info kept in composition state between those
 * steps. The storage screen measures every entry of CACHE_AREAS on the IO dispatcher into a list
 * whose indices line up with CACHE_AREAS and with the color palette. Clearing a cache deletes
 * files and then measures again into that same list, so the UI refreshes from it. Server figures
 * come from two API calls made once when the screen enters composition.
 */
package de.obsavel.savechat.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.Coil
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatStorage
import de.obsavel.savechat.data.model.StorageInfo
import de.obsavel.savechat.data.model.WebLoginInfo
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SurfaceCard
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Liefert eine Funktion, die den QR-Scanner für die Browser-Anmeldung startet. Nur Codes mit dem
 * Präfix `sentchat-login:` werden angenommen; vor der Anmeldung zeigt ein Dialog Browser und IP
 * der Anfrage und fragt nach Bestätigung.
 */
@Composable
fun rememberWebLoginScanner(): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the scanned token together with the info resolved for it; while it is non-null the
    // confirmation dialog is composed, and success, dismiss and cancel all set it back to null.
    val pendingLogin = remember { mutableStateOf<Pair<String, WebLoginInfo>?>(null) }
    // True while an approval call runs; it disables the confirm button and swaps its label, so a
    // second tap cannot start a second approval.
    var loggingIn by remember { mutableStateOf(false) }

    // A result without contents, as when the user backs out of the scanner, ends here without any
    // message.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val code = result.contents ?: return@rememberLauncherForActivityResult
        // Any code without the expected login prefix is rejected with a toast and never reaches
        // the API.
        if (!code.startsWith("sentchat-login:")) {
            toast(context, "Das ist kein SentChat-Anmeldecode.")
            return@rememberLauncherForActivityResult
        }
        // The token is everything after the prefix, so a code of the prefix followed by "abc123"
        // yields "abc123".
        val token = code.removePrefix("sentchat-login:")
        scope.launch {
            // Only a successful resolve opens the dialog; a failure shows the exception message,
            // or the class name if the message is null, and leaves no pending state.
            runCatching { ServiceLocator.api.resolveWebLogin(token) }
                .onSuccess { info -> pendingLogin.value = token to info }
                .onFailure { toast(context, it.message ?: it::class.simpleName.orEmpty()) }
        }
    }

    // Reading the state here makes the dialog appear and disappear as pendingLogin changes.
    val pending = pendingLogin.value
    if (pending != null) {
        val (token, info) = pending
        val summary = "${info.browser} (${info.ip}) wird mit deinem Konto angemeldet. " +
            "Nur bestätigen, wenn du das gerade selbst bist."
        SaveChatDialog(
            icon = painterResource(R.drawable.ic_qr_scan),
            title = "Im Browser anmelden?",
            summary = summary,
            confirmText = if (loggingIn) "…" else "Anmelden",
            confirmEnabled = !loggingIn,
            onConfirm = {
                loggingIn = true
                scope.launch {
                    // On success the pending login is cleared and the dialog closes; on failure
                    // the dialog stays open with the same token, so the user can retry.
                    runCatching { ServiceLocator.api.approveWebLogin(token) }
                        .onSuccess {
                            pendingLogin.value = null
                            toast(context, "Browser-Anmeldung bestätigt. Sie öffnet sich jetzt auf dem PC.")
                        }
                        .onFailure { toast(context, it.message ?: it::class.simpleName.orEmpty()) }
                    // Reset after either outcome, so the confirm button becomes usable again after
                    // a failure.
                    loggingIn = false
                }
            },
            onDismiss = { pendingLogin.value = null },
            cancelText = "Abbrechen",
            onCancel = { pendingLogin.value = null },
        )
    }

    // The returned lambda only launches the scanner, restricted to QR codes, without a beep and
    // with rotation allowed; results arrive in the launcher callback above.
    return {
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("QR-Code auf webapp.example/app scannen")
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }
}

/**
 * Shows a long toast; the coroutine callers in this file run it on the composition scope.
 */
internal fun toast(context: android.content.Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

// ------------------------------------------------------------------------------------------------
// Speicherverwaltung (Einstellungen → Speicher)
// ------------------------------------------------------------------------------------------------

/** Die Bereiche des App-Zwischenspeichers, wie sie in den Speicher-Einstellungen erscheinen. */
internal val CACHE_AREAS = listOf(
    CacheArea(
        title = "Bilder",
        subtitle = "Geladene Fotos und Profilbilder",
        icon = R.drawable.ic_photo,
        files = { listOf(File(it.cacheDir, "image_cache")) },
        purge = {
            Coil.imageLoader(it).diskCache?.clear()
            Coil.imageLoader(it).memoryCache?.clear()
        },
    ),
    CacheArea(
        title = "Sprachnachrichten",
        subtitle = "Bereits angehörte Aufnahmen",
        icon = R.drawable.ic_mic,
        files = { listOf(File(it.cacheDir, "voice")) },
    ),
    CacheArea(
        title = "Video-Vorschauen",
        subtitle = "Standbilder von Videos",
        icon = R.drawable.ic_videocam,
        files = { listOf(File(it.cacheDir, "video-thumbs")) },
    ),
    CacheArea(
        title = "Updates",
        subtitle = "Heruntergeladene App-Versionen",
        icon = R.drawable.ic_download,
        files = { listOfNotNull(it.getExternalFilesDir("updates")) },
    ),
    CacheArea(
        title = "Sonstiges",
        subtitle = "Kamera, Bearbeitungen, Benachrichtigungen",
        icon = R.drawable.ic_folder,
        files = {
            listOf("camera", "edited", "notif").map { dir -> File(it.cacheDir, dir) } +
                (it.cacheDir.listFiles { f -> f.isFile }.orEmpty().toList())
        },
    ),
)

/**
 * A missing path counts as 0, a file as its length, and a directory as the summed length of every
 * file below it at any depth.
 */
private fun sizeOf(f: File): Long = when {
    !f.exists() -> 0L
    f.isFile -> f.length()
    else -> f.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}

/**
 * Produces one total per entry of CACHE_AREAS, in the same order, so index i always refers to the
 * same area in the UI. The Updates area yields an empty list and size 0 when getExternalFilesDir
 * returns null, and "Sonstiges" also counts every plain file lying directly in cacheDir. The walk
 * runs on the IO dispatcher, and the result is assigned after returning to the caller's context.
 */
private suspend fun measureCacheSizes(
    context: Context,
    sizes: androidx.compose.runtime.MutableState<List<Long>?>,
) {
    sizes.value = withContext(Dispatchers.IO) {
        CACHE_AREAS.map { area -> area.files(context).sumOf(::sizeOf) }
    }
}

/**
 * Launches on the given scope and returns at once; a null index clears every area, and any other
 * index clears just that one.
 */
private fun clearCache(
    scope: CoroutineScope,
    context: Context,
    sizes: androidx.compose.runtime.MutableState<List<Long>?>,
    index: Int?,
) {
    scope.launch {
        withContext(Dispatchers.IO) {
            // With index 2, for example, only the video thumbnail area is cleared.
            val areas = index?.let { listOf(CACHE_AREAS[it]) } ?: CACHE_AREAS
            for (area in areas) {
                // The optional purge runs before the files are deleted; for images it clears
                // Coil's disk and memory caches.
                area.purge?.invoke(context)
                // deleteRecursively removes the directory itself as well, so the next measurement
                // finds it missing and reports 0.
                area.files(context).forEach { f ->
                    if (f.isFile) f.delete() else f.deleteRecursively()
                }
            }
        }
        // Measuring again after the IO block writes fresh totals into sizes, which recomposes the
        // bar, the rows and the button states.
        measureCacheSizes(context, sizes)
        Toast.makeText(context, "Zwischenspeicher geleert", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Einstellungen → Speicher. Zeigt und leert den App-Zwischenspeicher auf dem Gerät und zeigt den
 * belegten Platz auf dem Server, auch je Chat.
 */
@Composable
fun StorageSettings() {
    val scheme = SaveChatTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first measurement finishes; until then the rows show "…", the total is
    // 0 and every clear button is disabled.
    val sizes = remember { mutableStateOf<List<Long>?>(null) }
    // Remains null while loading and also when storage() fails, so a failure leaves the server
    // card on its loading text.
    val info = remember {
        mutableStateOf<StorageInfo?>(null)
    }
    val perChat = remember {
        mutableStateOf<List<ChatStorage>?>(null)
    }
    // Only clearing everything goes through this dialog; the per-area buttons clear immediately.
    val confirmClear = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition, and its three steps
    // run one after another.
    LaunchedEffect(Unit) {
        measureCacheSizes(context, sizes)
        info.value = runCatching { ServiceLocator.api.storage() }.getOrNull()
        // A failure becomes an empty list, which hides the per-chat section instead of showing an
        // error.
        perChat.value = runCatching { ServiceLocator.api.storageByChat() }.getOrDefault(emptyList())
    }

    if (confirmClear.value) {
        SaveChatDialog(
            title = "Alles leeren?",
            summary = "Gelöscht wird nur der Zwischenspeicher auf diesem Handy. Deine Chats und Dateien " +
                "bleiben auf dem Server und laden bei Bedarf neu.",
            confirmText = "Leeren",
            onConfirm = {
                confirmClear.value = false
                clearCache(scope, context, sizes, null)
            },
            cancelText = "Abbrechen",
            onDismiss = { confirmClear.value = false },
            onCancel = { confirmClear.value = false },
        )
    }

    val devTotal = sizes.value?.sum() ?: 0L
    // Indexed by area position; it has six colors for the five areas, so every palette[i] lookup
    // in this screen is in range.
    val palette = listOf(
        scheme.accent,
        Color(0xFF8E4EC6),
        Color(0xFFD6409F),
        Color(0xFF12A594),
        Color(0xFFF0A024),
        scheme.textSecondary,
    )

    Text(
        "Auf diesem Handy",
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 8.dp),
        color = scheme.textSecondary,
        style = MaterialTheme.typography.titleSmall,
    )
    SurfaceCard {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    formatBytes(devTotal),
                    color = scheme.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Zwischenspeicher",
                    color = scheme.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
                Spacer(Modifier.weight(1f))
                // Disabled when nothing is cached, including before the first measurement.
                OutlinedButton(onClick = { confirmClear.value = true }, enabled = devTotal > 0) {
                    Text("Alles leeren")
                }
            }
            Spacer(Modifier.height(12.dp))
            // Der gestapelte Balken: so sieht man, *woher* der Platz kommt, nicht nur wie viel.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(scheme.surfaceElevated),
            ) {
                // Compose requires a weight greater than zero, so empty areas get no segment. With
                // sizes of 30 MB and 10 MB and the rest 0, devTotal is 40 MB and the segments get
                // weights 0.75 and 0.25.
                sizes.value?.forEachIndexed { i, s ->
                    if (s > 0 && devTotal > 0) {
                        Box(Modifier.weight(s.toFloat() / devTotal).fillMaxHeight().background(palette[i]))
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            CACHE_AREAS.forEachIndexed { i, area ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(palette[i].copy(alpha = 0.16f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painterResource(area.icon),
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = palette[i],
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(area.title, color = scheme.textPrimary, style = MaterialTheme.typography.bodyLarge)
                        Text(area.subtitle, color = scheme.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Shows "…" until the sizes are measured.
                    Text(
                        sizes.value?.get(i)?.let(::formatBytes) ?: "…",
                        color = scheme.textSecondary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Clears this area without confirmation and is enabled only when the area
                    // holds more than 0 bytes.
                    TextButton(
                        onClick = { clearCache(scope, context, sizes, i) },
                        enabled = (sizes.value?.get(i) ?: 0L) > 0,
                    ) {
                        Text("Leeren")
                    }
                }
            }
        }
    }

    // Belegter Platz auf dem Server
    Text(
        "Auf dem Server",
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
        color = scheme.textSecondary,
        style = MaterialTheme.typography.titleSmall,
    )
    SurfaceCard {
        Column(Modifier.padding(16.dp)) {
            val s = info.value
            if (s == null) {
                Text("Wird geladen …", color = scheme.textSecondary)
            } else {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        formatBytes(s.usedBytes),
                        color = scheme.textPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "von ${formatBytes(s.quotaBytes)} belegt",
                        color = scheme.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Guards against a zero quota and clamps the ratio; 3 GB used of 10 GB gives 0.3,
                // and usage above the quota shows a full bar.
                LinearProgressIndicator(
                    progress = {
                        if (s.quotaBytes > 0) (s.usedBytes.toFloat() / s.quotaBytes).coerceIn(0f, 1f) else 0f
                    },
                    modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                    color = scheme.accent,
                    trackColor = scheme.surfaceElevated,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Chat-Dateien ${formatBytes(s.mediaBytes)} · Backup ${formatBytes(s.backupBytes)}",
                    color = scheme.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            val chats = perChat.value
            // The heading, rows and hint are all skipped when the list is null or empty.
            if (!chats.isNullOrEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "Deine Dateien je Chat",
                    color = scheme.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Flooring the value at 1 avoids division by zero when every chat reports 0 bytes.
                // Bars are scaled against the largest chat in the whole list, not just among those
                // shown: with a maximum of 200 MB, a 50 MB chat fills a quarter of the width.
                val max = (chats.maxOf { it.bytes }).coerceAtLeast(1)
                // Shows the first 15 entries in the order the API returned them.
                chats.take(15).forEach { row ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                row.title,
                                color = scheme.textPrimary,
                                style = MaterialTheme.typography.bodyLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // Uses the singular form only when the count is exactly 1.
                            Text(
                                "${formatBytes(row.bytes)} · ${row.count} ${if (row.count == 1) "Datei" else "Dateien"}",
                                color = scheme.textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(scheme.surfaceElevated),
                        ) {
                            Box(
                                Modifier
                                    .fillMaxWidth(row.bytes.toFloat() / max)
                                    .fillMaxHeight()
                                    .background(scheme.accent.copy(alpha = 0.75f)),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "Einzelne Dateien löschst du im Chat (lange drücken → Löschen → für alle).",
                    color = scheme.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    Spacer(Modifier.height(24.dp))
}

/**
 * Thresholds are binary multiples, and the German locale prints a decimal comma. 1,572,864 bytes
 * is 1.5 × 2^20 and prints "1,5 MB", 3072 prints "3 KB", and anything under 1024 is shown as plain
 * bytes.
 */
private fun formatBytes(b: Long): String = when {
    b >= 1L shl 30 -> "%.2f GB".format(Locale.GERMANY, b / (1L shl 30).toDouble())
    b >= 1L shl 20 -> "%.1f MB".format(Locale.GERMANY, b / (1L shl 20).toDouble())
    b >= 1L shl 10 -> "%.0f KB".format(Locale.GERMANY, b / (1L shl 10).toDouble())
    else -> "$b B"
}
