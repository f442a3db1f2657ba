package de.obsavel.savechat.ui.media

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bildbetrachter für ein Bild aus einem Chat: Vollbild auf Schwarz, oben Zurück, Teilen und
 * Speichern (in die Galerie), unten die Bildunterschrift.
 */
@Composable
fun ImageViewerScreen(conversationId: String, messageId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages by ServiceLocator.chats.messages.collectAsState()
    val message = messages[conversationId]?.firstOrNull { it.id == messageId }

    var loadAttempt by remember { mutableStateOf(0) }
    var loadFailed by remember { mutableStateOf(false) }

    // A message outside the loaded page is fetched with the page around it.
    LaunchedEffect(conversationId, messageId, loadAttempt) {
        if (message == null) {
            loadFailed = false
            runCatching { ServiceLocator.chats.loadMessages(conversationId, messageId) }
                .onFailure { if (it !is CancellationException) loadFailed = true }
        }
    }
    // The saver reports each manual save ("In der Galerie gespeichert." and the like).
    LaunchedEffect(Unit) {
        ServiceLocator.mediaSaver.events.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (message == null) {
            if (loadFailed) {
                TextButton(onClick = { loadAttempt++ }, modifier = Modifier.align(Alignment.Center)) {
                    Text("Bild konnte nicht geladen werden. Erneut versuchen", color = Color.White)
                }
            } else {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            }
        } else {
            AsyncImage(
                model = ServiceLocator.api.mediaUrl(message.mediaId),
                contentDescription = message.mediaName,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            if (message.text.isNotBlank()) {
                Text(
                    message.text,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .windowInsetsPadding(WindowInsets.systemBars)
                        .padding(16.dp),
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.systemBars).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = ImageViewerScreenSingletons.backIcon)
            Spacer(Modifier.weight(1f))
            if (message != null) {
                IconButton(onClick = { scope.launch { share(context, message) } }, content = ImageViewerScreenSingletons.shareIcon)
                IconButton(onClick = { ServiceLocator.mediaSaver.saveManually(message) }, content = ImageViewerScreenSingletons.saveIcon)
            }
        }
    }
}

/** Lädt das Bild in den Cache und bietet es über den FileProvider zum Teilen an. */
private suspend fun share(context: Context, message: Message) {
    val id = message.mediaId ?: return
    val file = runCatching {
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "shared").apply { mkdirs() }
            File(dir, (message.mediaName ?: "bild.jpg").replace(Regex("[\\\\/:*?\"<>|]"), "_")).also { out ->
                out.outputStream().use { ServiceLocator.api.downloadMedia(id, it) }
            }
        }
    }.getOrElse {
        Toast.makeText(context, "Bild konnte nicht geladen werden.", Toast.LENGTH_SHORT).show()
        return
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType(message.mediaMime ?: "image/*")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Bild teilen"))
}
