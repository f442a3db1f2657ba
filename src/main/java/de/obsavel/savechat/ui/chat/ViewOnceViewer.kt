/*
 * Shows one view-once message full screen inside a dialog. It looks up a media URL from the
 * message's mediaId and picks one of three views: a notice when no URL comes back, a VideoView
 * when kind is "video", and a Coil image with caching turned off for any other kind. The window is
 * marked secure twice: by the dialog's SecureOn policy, and by a DisposableEffect that adds
 * FLAG_SECURE on entry and clears it on disposal. Dismissing the dialog, tapping the back button
 * and reaching the end of a video all call the caller's onClose. A header and an optional caption
 * sit on top of the media.
 */
package de.obsavel.savechat.ui.chat

import android.net.Uri
import android.view.WindowManager
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message

/**
 * Vollbild-Viewer für "einmal ansehen"-Medien: Videos werden direkt gestreamt, Bilder über Coil
 * mit deaktiviertem Memory-/Disk-Cache geladen.
 *
 * Solange der Dialog sichtbar ist, trägt sein Fenster FLAG_SECURE (keine Screenshots).
 */
@Composable
fun ViewOnceViewer(message: Message, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on mediaId, so the lookup runs again only when the message's media changes and not on
    // every recomposition; a null result selects the "no longer available" branch.
    val mediaUrl = remember(message.mediaId) {
        ServiceLocator.api.mediaUrl(message.mediaId)
    }

    // With the full-width, edge-to-edge dialog, content reaches under the system bars. Header and
    // caption therefore add systemBars insets themselves. SecureOn: Compose resets the window's
    // FLAG_SECURE to the dialog's policy whenever it updates the dialog.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false, securePolicy = SecureFlagPolicy.SecureOn),
    ) {
        // FLAG_SECURE auf das Dialog-Fenster setzen, solange der Viewer sichtbar ist.
        val secureView = LocalView.current
        // Keyed on the dialog's content view, so the flag is added once per dialog window and
        // removed in onDispose when the dialog leaves composition.
        DisposableEffect(secureView) {
            // If the view's parent is not a DialogWindowProvider, window is null, and neither
            // adding nor clearing the flag does anything.
            val window = (secureView.parent as? DialogWindowProvider)?.window
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }
        // Children draw in order, so the header and caption declared after the media branch are
        // drawn on top of it.
        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // The null check comes first, so a missing URL shows the notice whatever the kind is,
            // and the later branches can use mediaUrl as non-null.
            when {
                mediaUrl == null -> {
                    Text(
                        "Nicht mehr verfügbar.",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                    )
                }
                // This is an exact string match, so every kind other than "video", including
                // unknown ones, falls through to the image branch.
                message.kind == "video" -> {
                    // VideoView streamt das URI direkt und schließt den Viewer am Ende.
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                // The factory runs only when the VideoView is created, so
                                // recompositions do not reload the stream.
                                setVideoURI(Uri.parse(mediaUrl))
                                // Playback starts only after the media is prepared; calling
                                // start() before then would have nothing to play.
                                setOnPreparedListener { start() }
                                // Closing on completion means the video plays through once and
                                // cannot be replayed in this viewer; onRelease stops playback when
                                // the view leaves composition.
                                setOnCompletionListener { onClose() }
                            }
                        },
                        modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                        onRelease = { it.stopPlayback() },
                    )
                }
                else -> {
                    // Bild — Coil mit deaktiviertem Memory-/Disk-Cache.
                    val loading = remember { mutableStateOf(true) }
                    // With both policies disabled, Coil neither reads from nor writes to its
                    // memory and disk caches, so the image is fetched fresh each time and is not
                    // kept after the viewer closes.
                    val loader = coil.request.ImageRequest.Builder(context)
                        .data(mediaUrl)
                        .memoryCachePolicy(coil.request.CachePolicy.DISABLED)
                        .diskCachePolicy(coil.request.CachePolicy.DISABLED)
                        .build()
                    // Both success and error clear the loading flag, so the spinner also
                    // disappears after a failed load; a failed load leaves only the black
                    // background.
                    AsyncImage(
                        model = loader,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        onSuccess = { loading.value = false },
                        onError = { loading.value = false },
                        contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                    )
                    // The flag starts true and is remembered, so the spinner stays centred over
                    // the image until the first load result arrives.
                    if (loading.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = Color.White,
                        )
                    }
                }
            }
            // Header: Zurück + Badge ("Einmal ansehen").
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Uses the same onClose as the dialog's dismiss request, so both exits behave the
                // same way.
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = stringResource(R.string.back),
                        tint = Color.White,
                    )
                }
                // Decorative only, so contentDescription is null and accessibility services skip
                // it; the following text carries the meaning.
                Icon(
                    painter = painterResource(R.drawable.ic_eye),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
                // Keeps a fixed 6 dp gap between the eye icon and the badge text.
                Spacer(Modifier.width(6.dp))
                Text(
                    "Einmal ansehen",
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Unterschrift, falls vorhanden.
            if (message.text.isNotBlank()) {
                // Shown only when the text contains non-whitespace characters. The background
                // comes before the insets padding, so the dark strip reaches the bottom edge under
                // the navigation bar, while the text sits above the inset plus 20 dp sides and 14
                // dp top and bottom.
                Text(
                    text = message.text,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .windowInsetsPadding(WindowInsets.systemBars)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
