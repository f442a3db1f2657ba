package de.obsavel.savechat.ui.stories

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import de.obsavel.savechat.ui.theme.SaveChatColors
import kotlinx.coroutines.CoroutineScope

/**
 * These are the swatches for text stories. `colorHex` holds one of these exact strings when a
 * swatch is tapped.
 */
private val StoryColors = listOf("#3b82f6", "#8b5cf6", "#ec4899", "#ef4444", "#f59e0b", "#10b981", "#0f172a")

// Content of the story composer: media preview or text editor, close button and the
// bottom bar with caption, colour picker and post button.
@Composable
fun StoryComposerContent(
    mediaUri: MutableState<Uri?>,
    showEditor: MutableState<Boolean>,
    colorHex: MutableState<String>,
    context: Context,
    onClose: () -> Unit,
    text: MutableState<String>,
    pickMedia: ManagedActivityResultLauncher<String, Uri?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    colors: SaveChatColors,
    busy: MutableState<Boolean>,
) {
    // The chosen colour fills the screen only for a text-only story; media and the start menu get
    // black. The IME padding comes after the system-bar padding so the bottom bar moves above the
    // keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (mediaUri.value == null && showEditor.value) {
                    parseColor(colorHex.value)
                } else {
                    // Black is also used for the start menu, where no mode is chosen yet.
                    Color.Black
                },
            )
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters: media wins over the text editor, so once a file is picked the
        // typed text becomes a caption rather than the story body.
        when {
            mediaUri.value != null -> {
                val uri = mediaUri.value!!
                // The MIME type comes from the content resolver. A null type, as when the provider
                // does not know it, falls through to the image branch.
                val mime = context.contentResolver.getType(uri)
                if (mime?.startsWith("video/") == true) {
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                // The factory runs once, when the view is created, and playback
                                // starts automatically as soon as the player is prepared.
                                setVideoURI(mediaUri.value)
                                setOnPreparedListener { player ->
                                    player.start()
                                }
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxWidth(),
                        update = { videoView ->
                            videoView.setMediaController(MediaController(videoView.context))
                        },
                    )
                } else {
                    AsyncImage(
                        model = uri,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }

            // This is reached only when no media is selected, and it shows the centred, borderless
            // editor for the story text.
            showEditor.value -> {
                TextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    placeholder = {
                        Text(
                            text = "Schreib etwas …",
                            color = Color.White.copy(alpha = 0.6f),
                        )
                    },
                    textStyle = MaterialTheme.typography.headlineSmall.copy(
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    ),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .padding(24.dp),
                    colors = androidx.compose.material3.TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = Color.White,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            }

            else -> {
                // This is the start menu, shown while neither media nor the editor is active.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Neue Story",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        text = "Deine Freunde sehen sie 24 Stunden lang.",
                        color = Color.White.copy(alpha = 0.7f),
                    )
                    // The launcher's input is the MIME filter handed to the picker.
                    Button(
                        onClick = { pickMedia.launch("image/*") },
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        androidx.compose.material3.Icon(
                            imageVector = Icons.Outlined.AddPhotoAlternate,
                            contentDescription = null,
                            tint = Color.White,
                        )
                        Text("Foto oder Video wählen", modifier = Modifier.padding(start = 8.dp))
                    }
                    // This switches to the text editor without picking any media.
                    OutlinedButton(
                        onClick = { showEditor.value = true },
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Photo,
                            contentDescription = null,
                            tint = Color.White,
                        )
                        Text("Text-Story", modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }

        // This is declared after the content so it draws on top of the video, image or editor
        // within the Box.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(6.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "Schließen",
                tint = Color.White,
            )
        }

        // The bottom bar appears only once there is something to post: media or the text editor.
        if (mediaUri.value != null || showEditor.value) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The error message sits above the controls and stays until something clears
                // `error`.
                if (error.value != null) {
                    Text(
                        text = error.value!!,
                        color = Color(0xFFFF8A80),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The colour picker is offered only for text-only stories, because the background
                // colour is not used behind media.
                if (showEditor.value && mediaUri.value == null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(bottom = 10.dp),
                    ) {
                        // The selected swatch is found by plain string equality with `colorHex`,
                        // so the stored value must match an entry here exactly for its thicker 3dp
                        // ring to appear.
                        StoryColors.forEach { c ->
                            Box(
                                modifier = Modifier
                                    .size(30.dp)
                                    .clip(CircleShape)
                                    .background(parseColor(c))
                                    .border(
                                        width = if (c == colorHex.value) 3.dp else 1.dp,
                                        color = Color.White,
                                        shape = CircleShape,
                                    )
                                    .clickable { colorHex.value = c },
                            )
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The same `text` state backs both this caption field and the full-screen
                    // editor, so switching modes carries the text over.
                    if (mediaUri.value != null) {
                        TextField(
                            value = text.value,
                            onValueChange = { text.value = it },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            placeholder = {
                                Text(
                                    text = "Optional: beschriften",
                                    color = Color.White.copy(alpha = 0.7f),
                                )
                            },
                            shape = RoundedCornerShape(22.dp),
                            colors = androidx.compose.material3.TextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color(0x33FFFFFF),
                                unfocusedContainerColor = Color(0x33FFFFFF),
                                cursorColor = Color.White,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                            ),
                        )
                    } else {
                        // This takes the caption's place in text mode so the post button stays
                        // right-aligned.
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.width(10.dp))
                    // Posting needs no request in flight and either media or text that is not
                    // blank. For example, "   " with no media leaves the button disabled, and
                    // `busy` blocks a second tap while one submit is running.
                    Button(
                        onClick = { submit(scope, busy, error, context, onClose, mediaUri, text, colorHex) },
                        enabled = !busy.value &&
                            (mediaUri.value != null || text.value.isNotBlank()),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                    ) {
                        // The spinner replaces the icon and label while a post is in progress.
                        if (busy.value) {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.Send,
                                contentDescription = null,
                                tint = Color.White,
                            )
                            Text("Posten", modifier = Modifier.padding(start = 6.dp))
                        }
                    }
                }
            }
        }
    }
}
