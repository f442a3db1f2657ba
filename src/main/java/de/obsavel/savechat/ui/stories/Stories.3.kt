package de.obsavel.savechat.ui.stories

import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.StoryView
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The story viewer pauses whenever the reply box has focus, so the progress
// bar freezes & the video pauses while the keyboard is open.
@Composable
private fun StoryViewer(
    user: StoryGroup,
    groups: List<StoryGroup>,
    startStoryIndex: Int,
    onClose: () -> Unit,
) {
    // indexOfFirst gives -1 when the user is missing from groups; coerceAtLeast(0) then opens the
    // first group.
    var groupIndex by remember { mutableIntStateOf(groups.indexOfFirst { it.user.id == user.user.id }.coerceAtLeast(0)) }
    // Each group opens at its first story; the group the viewer was opened on starts at startStoryIndex.
    var storyIndex by remember(groupIndex) {
        // The remember key on groupIndex resets this whenever the group changes, so any group
        // entered by next() or prev() opens at story 0, and returning to the opening group lands
        // on startStoryIndex again.
        mutableIntStateOf(if (groups.getOrNull(groupIndex)?.user?.id == user.user.id) startStoryIndex else 0)
    }
    var progress by remember { mutableFloatStateOf(0f) }
    var paused by remember { mutableStateOf(false) }

    // An index past the end of groups or stories renders nothing at all, not even the dialog.
    val group = groups.getOrNull(groupIndex) ?: return
    val story = group.stories.getOrNull(storyIndex) ?: return
    // isOwn decides between the reply row and the owner bar, and changes the header title and the
    // caption padding.
    val isOwn = group.user.id == Repo.currentUser?.id
    // Launched sends, loads and deletes are tied to this composition and are cancelled when the
    // viewer leaves it.
    val scope = rememberCoroutineScope()
    // While the viewer list is open the story is paused.
    var viewers by remember(story.id) { mutableStateOf<List<StoryView>?>(null) }

    val isVideo = story.isVideo

    // Advance: next story in the group, then next group, then close.
    fun next() {
        // Moving to the next group resets storyIndex through its remember key.
        if (storyIndex < group.stories.lastIndex) storyIndex++
        else if (groupIndex < groups.lastIndex) groupIndex++
        else onClose()
    }

    // Back: previous story, then previous group, then rewind within the
    // first story.
    fun prev() {
        if (storyIndex > 0) storyIndex--
        else if (groupIndex > 0) groupIndex--
        else progress = 0f
    }

    // Image and text stories advance after 5s; videos advance when playback completes.
    LaunchedEffect(groupIndex, storyIndex) {
        progress = 0f
        // Videos skip the timer entirely, so their progress stays at 0 and only the completion
        // listener advances them.
        if (isVideo) return@LaunchedEffect
        // Each 50 ms tick adds 50/5000 = 0.01, so about 100 unpaused ticks (≈5 s) fill the bar.
        // Paused ticks still wait but add nothing, so holding the screen stretches the time.
        while (progress < 1f) {
            delay(50)
            if (!paused) progress += 50f / 5000f
        }
        // A change of groupIndex or storyIndex cancels this effect mid-loop, so next() runs only
        // when the timer actually finishes and never twice for one story.
        next()
    }

    // Without usePlatformDefaultWidth = false the dialog would keep the platform's inset width
    // instead of filling the screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            // Text stories paint their background colour, media stories sit on black.
            modifier = Modifier
                .fillMaxSize()
                .background(if (story.mediaId == null) parseColor(story.background) else Color.Black)
                .pointerInput(story.id) {
                    // Keyed on story.id so the detector restarts for each story. While a finger is
                    // down the story is paused, and tryAwaitRelease returns on release or cancel,
                    // so paused is always cleared again.
                    detectTapGestures(
                        onPress = {
                            paused = true
                            tryAwaitRelease()
                            paused = false
                        },
                        onTap = { offset ->
                            if (offset.x < size.width / 3f) prev() else next()
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            val url = ServiceLocator.api.mediaUrl(story.mediaId)
            if (story.mediaId == null) {
                // Text-only story: centered text on its background colour.
                Text(
                    text = story.text,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            } else if (isVideo) {
                // Video stories play in a VideoView and advance when playback completes.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setVideoURI(Uri.parse(url))
                            setOnPreparedListener { start() }
                            // Completion calls next(), which is the only way a video story
                            // advances without a tap.
                            setOnCompletionListener { next() }
                        }
                    },
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                    onRelease = { v: VideoView -> v.stopPlayback() },
                    update = { v: VideoView -> if (paused) v.pause() else v.start() },
                )
            } else {
                // Image is fitted into the box.
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // Media stories can still carry a text caption — show it on a
            // dark scrim stacked on the bottom of the media. Background
            // stories already paint their text in the foreground Center slot.
            if (story.mediaId != null && story.text.isNotBlank()) {
                // Own stories use 56 dp vertical padding instead of 40 dp, which keeps the caption
                // clear of the owner bar.
                Text(
                    text = story.text,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(horizontal = 20.dp, vertical = (if (isOwn) 56 else 40).dp),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Top gradient + header — always above media. Progress bars and
            // avatar row sit on a soft black band so they read on any image.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent)))
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One segment per story in the current group, each weighted 1f so they share
                    // the width equally.
                    group.stories.forEachIndexed { i: Int, _ ->
                        // Completed segments are full, the current one shows the
                        // progress, upcoming ones are empty.
                        LinearProgressIndicator(
                            progress = {
                                if (i < storyIndex) 1f else if (i == storyIndex) progress else 0f
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp)),
                            color = Color.White,
                            trackColor = Color.White.copy(alpha = 0.35f),
                        )
                    }
                }
                androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(
                        name = group.user.displayName,
                        imageUrl = ServiceLocator.api.mediaUrl(group.user.avatarUrl),
                        size = 34,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = if (isOwn) "Deine Story" else group.user.displayName,
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = timeAgo(story.createdAt),
                            color = Color.White.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    IconButton(onClick = onClose, content = { Icon(Icons.Filled.Close, null, tint = Color.White) })
                }
            }

            // Reply row with quick reactions (not shown on own stories). The
            // input sits on a dark container so the text reads on any background.
            if (!isOwn) {
                // Keyed on story.id, so an unsent draft is dropped when the story changes.
                var reply by remember(story.id) { mutableStateOf("") }
                // Not keyed on the story, so an in-flight send keeps blocking input even after the
                // viewer moves on.
                var sending by remember { mutableStateOf(false) }
                val context = LocalContext.current
                val manager = LocalFocusManager.current

                fun sendReply(text: String) {
                    // Blank text is ignored, and while a send is in flight further calls return,
                    // so the Send key, the send button and the reactions cannot post twice.
                    if (text.isBlank() || sending) return
                    sending = true
                    scope.launch {
                        try {
                            ServiceLocator.api.replyToStory(story.id, text.trim())
                            // Only reached on success: the draft is cleared even when a reaction
                            // was sent, and clearing focus unpauses the story through
                            // onFocusChanged.
                            reply = ""
                            manager.clearFocus()
                            Toast.makeText(context, "Antwort gesendet", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            // On failure the draft stays in the field so it can be sent again.
                            Toast.makeText(context, "Senden fehlgeschlagen", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Runs on success and failure alike, so sending never stays stuck at
                            // true.
                            sending = false
                        }
                    }
                }

                // imePadding lifts the reactions and input above the keyboard. navigationBars
                // padding keeps them clear of the system bar when the keyboard is closed.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .imePadding()
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val emojis = listOf("❤️", "😂", "😮", "🔥", "👏")
                        emojis.forEach { emoji ->
                            Box(
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.35f))
                                    // One-tap react & send.
                                    .clickable(enabled = !sending, onClick = { sendReply(emoji) })
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                            ) {
                                Text(text = emoji, fontSize = 18.sp)
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Gaining focus pauses the story and losing it resumes. Losing focus also
                        // clears a pause set by anything else.
                        OutlinedTextField(
                            value = reply,
                            onValueChange = { reply = it },
                            modifier = Modifier
                                .weight(1f)
                                .onFocusChanged { paused = it.isFocused },
                            placeholder = { Text("Antworten…") },
                            singleLine = true,
                            shape = RoundedCornerShape(24.dp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(
                                onSend = { sendReply(reply) }
                            ),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = Color.White,
                                unfocusedBorderColor = Color.White.copy(alpha = 0.6f),
                                cursorColor = Color.White,
                                focusedContainerColor = Color.Black.copy(alpha = 0.35f),
                                unfocusedContainerColor = Color.Black.copy(alpha = 0.35f),
                            ),
                        )
                        IconButton(
                            onClick = { sendReply(reply) },
                            enabled = reply.isNotBlank() && !sending,
                            content = { Icon(Icons.AutoMirrored.Filled.Send, null, tint = Color.White) },
                        )
                    }
                }
            }

            // Owner: bottom bar with viewer count + delete button.
            if (isOwn) Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Opening the viewer list pauses the story. Only the sheet's close button unpauses
                // it.
                TextButton(
                    onClick = {
                        paused = true
                        scope.launch {
                            // A failed load shows an empty list, so it reads "Noch niemand." just
                            // like a story with no views.
                            viewers = runCatching { ServiceLocator.api.storyViews(story.id) }.getOrDefault(emptyList())
                        }
                    },
                    content = { Text("${story.viewCount} Aufrufe", color = Color.White) },
                )
                Spacer(modifier = Modifier.weight(1f))
                IconButton(
                    onClick = {
                        scope.launch {
                            runCatching { ServiceLocator.api.deleteStory(story.id) }
                            // The viewer closes whether or not the delete succeeded, because
                            // runCatching swallows any error.
                            onClose()
                        }
                    },
                    content = { Icon(Icons.Filled.Delete, null, tint = SaveChatTheme.colors.textPrimary) },
                )
            }

            // Owner: slide-up viewer sheet. Renders only when we have a list
            // (i.e. after the owner tapped the viewer button).
            val v = viewers

            // Declared after the owner bar, so the sheet draws on top of it.
            if (v != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                        .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                        .background(SaveChatTheme.colors.surface)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = "Gesehen von",
                            modifier = Modifier.weight(1f),
                            color = SaveChatTheme.colors.textPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Closing the sheet both hides it and resumes the story.
                        IconButton(
                            onClick = {
                                viewers = null
                                paused = false
                            },
                            content = { Icon(Icons.Filled.Close, null, tint = SaveChatTheme.colors.textSecondary) },
                        )
                    }
                    // The header and this note still show above an empty LazyColumn.
                    if (v.isEmpty()) {
                        Text(
                            text = "Noch niemand.",
                            color = SaveChatTheme.colors.textSecondary,
                        )
                    }
                    // The parent's heightIn(max = 380.dp) bounds this list, so it scrolls instead
                    // of growing.
                    LazyColumn {
                        items(v) { item ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Avatar(
                                    name = item.viewer?.displayName ?: "User",
                                    imageUrl = ServiceLocator.api.mediaUrl(item.viewer?.avatarUrl),
                                    size = 34,
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        text = item.viewer?.displayName ?: "User",
                                        color = SaveChatTheme.colors.textPrimary,
                                    )
                                    Text(
                                        text = timeAgo(item.viewedAt),
                                        color = SaveChatTheme.colors.textSecondary,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
