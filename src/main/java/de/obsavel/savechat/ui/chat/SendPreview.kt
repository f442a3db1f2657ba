/*
 * Shows a full-screen dialog that previews the picked media before they are sent, and collects a
 * caption and the sending options. The caller owns the list of URIs and is told through callbacks
 * when to cancel, remove, edit or send. The caller passes the changed list back in when an item is
 * removed. The caption, the options and the open choice panel are local state kept with remember.
 * Nothing leaves the dialog until the send button hands the caption and the current SendOptions to
 * onSend. While sending is true, a spinner takes the place of that button.
 */
package de.obsavel.savechat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin wrapper that forwards to animateScrollToPage, so the thumbnail click handler reads as a
 * page jump.
 */
private suspend fun PagerState.animateToPage(page: Int) = animateScrollToPage(page)

/**
 * Returns a still frame for a video preview, or null if it cannot get one, because runCatching
 * turns any exception from the retriever into null.
 */
private fun retrieveVideoFrame(context: Context, uri: Uri): Bitmap? = runCatching {
    val mmr = MediaMetadataRetriever()
    try {
        mmr.setDataSource(context, uri)
        // getFrameAtTime takes microseconds, so this asks for the frame at half a second; the call
        // may itself return null.
        mmr.getFrameAtTime(500_000L)
    } finally {
        // Runs whether or not reading the frame throws, so the native retriever is freed on every
        // path.
        mmr.release()
    }
}.getOrNull()

/** Ablaufzeiten, die man beim Senden wählen kann: Beschriftung und Sekunden (null = nie). */
private val ExpiryChoices = listOf<Pair<String, Long?>>(
    "Aus" to null, "1 Std." to 3_600L, "1 Tag" to 86_400L, "1 Woche" to 604_800L,
)

/**
 * Vorschau der ausgewählten Medien vor dem Senden: blättern, einzelne entfernen oder bearbeiten,
 * Bildunterschrift, "einmal ansehen", Ablaufzeit und "bei mir ausblenden".
 */
@Composable
fun SendPreview(
    uris: List<Uri>,
    sending: Boolean,
    onCancel: () -> Unit,
    onRemove: (Uri) -> Unit,
    onEdit: (Uri) -> Unit,
    onSend: (String, SendOptions) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page count is read through a lambda, so the pager follows the list when the caller
    // shrinks it after onRemove.
    val pager = rememberPagerState { uris.size }
    var caption by remember { mutableStateOf("") }
    // Starts with no view-once, no expiry and hideForMe off; every later change replaces it with a
    // copy, so the whole value stays immutable.
    var options by remember { mutableStateOf(SendOptions()) }
    // At most one of the Timer and Expiry choice rows is open at a time; None hides both.
    var panel by remember { mutableStateOf(Panel.None) }
    // Clamps the page so that removing the last item cannot index past the end. Example: with
    // three items on page 2, removing one leaves lastIndex 1, so current becomes uris[1]. With an
    // empty list lastIndex is -1 and getOrNull gives null.
    val current = uris.getOrNull(pager.currentPage.coerceAtMost(uris.lastIndex))
    // Decides by the MIME type from the content resolver; a URI with no known type counts as an
    // image.
    val isVideo = { uri: Uri -> context.contentResolver.getType(uri)?.startsWith("video/") == true }
    // Turns off the platform's default width and window fitting so the dialog fills the screen;
    // the system bar insets are then added by hand in the Column below.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black).windowInsetsPadding(WindowInsets.systemBars)) {
            Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, "Abbrechen", tint = Color.White) }
                Text("${uris.size} ausgewählt", color = Color.White, modifier = Modifier.weight(1f))
                // Editing is offered only for the current item and only when it is not a video.
                if (current != null && !isVideo(current)) {
                    IconButton(onClick = { onEdit(current) }) {
                        Icon(painterResource(R.drawable.ic_brush), "Bearbeiten", tint = Color.White)
                    }
                }
            }
            HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth()) { page ->
                val uri = uris[page]
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (isVideo(uri)) {
                        // Keyed on the URI, so each page loads its frame once, off the main
                        // thread. Until it arrives, or if it stays null, nothing is drawn for the
                        // video.
                        val frame by produceState<Bitmap?>(null, uri) {
                            value = withContext(Dispatchers.IO) { retrieveVideoFrame(context, uri) }
                        }
                        frame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                    } else {
                        AsyncImage(uri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                    // When view-once is chosen, every page is shown under the veil.
                    if (options.viewOnce) SpoilerVeil(Modifier.fillMaxSize(), "Einmal ansehen")
                }
            }
            // The thumbnail strip and the remove button appear only with two or more items, so a
            // single item can only be dropped by cancelling.
            if (uris.size > 1) {
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The thumbnail of the current page gets a white border, and tapping any
                    // thumbnail animates the pager to it.
                    uris.forEachIndexed { i, uri ->
                        AsyncImage(
                            uri, null,
                            Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
                                .border(2.dp, if (i == pager.currentPage) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                                .clickable { scope.launch { pager.animateToPage(i) } },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // Only reports the current URI; the removal itself happens when the caller passes
                // a shorter list back in.
                TextButton(onClick = { current?.let(onRemove) }) { Text("Diese entfernen", color = Color.White.copy(alpha = 0.85f)) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the button of the open panel closes it; tapping the other button
                // switches panels.
                TextButton(onClick = { panel = if (panel == Panel.Timer) Panel.None else Panel.Timer }) {
                    Text("Einmal ansehen: ${viewTimerLabel(options.viewOnce, 0)}", color = Color.White)
                }
                TextButton(onClick = { panel = if (panel == Panel.Expiry) Panel.None else Panel.Expiry }) {
                    // The lookup always finds a label because expiresInSeconds starts as null,
                    // which matches "Aus", and is only ever set from ExpiryChoices below.
                    Text("Ablauf: ${ExpiryChoices.first { it.second == options.expiresInSeconds }.first}", color = Color.White)
                }
            }
            when (panel) {
                Panel.Timer -> Row(Modifier.padding(horizontal = 8.dp)) {
                    // Offers exactly the two states, off and on; a pick stores it and closes the
                    // panel.
                    listOf(false, true).forEach { once ->
                        TextButton(onClick = { options = options.copy(viewOnce = once); panel = Panel.None }) {
                            // The choice that matches the current options is drawn in the theme's
                            // primary colour.
                            Text(viewTimerLabel(once, 0), color = if (options.viewOnce == once) MaterialTheme.colorScheme.primary else Color.White)
                        }
                    }
                }
                Panel.Expiry -> Row(Modifier.padding(horizontal = 8.dp)) {
                    // Each choice writes its seconds, or null for none, into the options and
                    // closes the panel.
                    ExpiryChoices.forEach { (label, seconds) ->
                        TextButton(onClick = { options = options.copy(expiresInSeconds = seconds); panel = Panel.None }) {
                            Text(label, color = if (options.expiresInSeconds == seconds) MaterialTheme.colorScheme.primary else Color.White)
                        }
                    }
                }
                Panel.None -> Unit
            }
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Writes the checkbox's new value straight into a copy of the options.
                Checkbox(options.hideForMe, { options = options.copy(hideForMe = it) })
                Text("Bei mir ausblenden", color = Color.White)
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    caption, { caption = it },
                    placeholder = { Text("Bildunterschrift …", color = Color.White.copy(alpha = 0.5f)) },
                    modifier = Modifier.weight(1f),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.White.copy(alpha = 0.1f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.1f),
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                    ),
                )
                // While a send is in progress the button is replaced, so the same caption and
                // options cannot be sent twice.
                if (sending) {
                    CircularProgressIndicator(Modifier.padding(8.dp).size(32.dp), color = Color.White)
                } else {
                    // Hands over the caption as typed and the options as they stand. Neither is
                    // reset here, so both stay if the dialog remains open.
                    FilledIconButton(
                        onClick = { onSend(caption, options) },
                        modifier = Modifier.padding(start = 8.dp).size(48.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primary),
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "Senden") }
                }
            }
        }
    }
}
