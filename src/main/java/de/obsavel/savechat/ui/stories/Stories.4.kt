package de.obsavel.savechat.ui.stories

import android.content.Context
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Story
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.StoryView
import de.obsavel.savechat.data.remote.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun createStoryVideoView(
    url: String,
    group: StoryGroup,
    groups: List<StoryGroup>,
    onFinished: () -> Unit,
    index: MutableIntState,
    storyIndex: MutableIntState,
    ctx: Context,
) = VideoView(ctx).apply {
    setVideoURI(Uri.parse(url))
    // Playback starts only once the video is prepared.
    setOnPreparedListener { start() }
    // Reaching the end advances to the next story.
    setOnCompletionListener { goToNext(group, groups, onFinished, index, storyIndex) }
}

private fun applyPlayback(paused: MutableState<Boolean>, v: VideoView) {
    if (isPaused(paused)) {
        v.pause()
    } else if (!v.isPlaying) {
        v.start()
    }
}

private fun stopVideo(view: VideoView) = view.stopPlayback()

private fun storyProgress(
    position: Int,
    finished: Boolean,
    index: MutableIntState,
    progress: MutableFloatState,
) = when {
    position < currentStoryIndex(index) -> 1f
    // Stories before the current one show a full bar, later ones an empty bar, and the current one
    // shows live progress unless finished.
    position == currentStoryIndex(index) -> if (finished) 0f else currentProgress(progress)
    else -> 0f
}

private fun replyText(state: MutableState<String>) = state.value

private fun isSending(state: MutableState<Boolean>) = state.value
private fun setSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CoroutineScope.sendStoryReply(
    sending: MutableState<Boolean>,
    story: Story,
    focus: FocusManager,
    context: Context,
    reply: MutableState<String>,
    text: String,
) {
    // Blank input or a send already in flight returns early, so a double tap never posts twice.
    if (text.isBlank() || isSending(sending)) return
    // Set before launching so a second call arriving before the coroutine starts is already
    // rejected.
    setSending(sending, true)
    launch {
        // Sends trimmed text; the isBlank check above ensures the trimmed text is not empty.
        runCatching { ServiceLocator.api.replyToStory(story.id, text.trim()) }
            .onSuccess {
                setReplyText(reply, "")
                focus.clearFocus()
                Toast.makeText(context, "Antwort gesendet", Toast.LENGTH_SHORT).show()
            }
            .onFailure { e ->
                Toast.makeText(
                    context,
                    (e as? ApiException)?.serverMessage ?: "Senden fehlgeschlagen",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        // Runs after success or failure because runCatching absorbs the exception, so sending is
        // always re-enabled.
        setSending(sending, false)
    }
}

private fun CoroutineScope.sendReplyText(
    text: String,
    sending: MutableState<Boolean>,
    story: Story,
    focus: FocusManager,
    context: Context,
    reply: MutableState<String>,
) = sendStoryReply(sending, story, focus, context, reply, text)

private fun onReplyTextChanged(state: MutableState<String>, text: String) = setReplyText(state, text)

private fun CoroutineScope.onReplyKeyboardSend(
    state: MutableState<String>,
    sending: MutableState<Boolean>,
    story: Story,
    focus: FocusManager,
    context: Context,
    keyboardActions: KeyboardActionScope,
) = sendStoryReply(sending, story, focus, context, state, replyText(state))

private fun CoroutineScope.onReplySendClick(
    state: MutableState<String>,
    sending: MutableState<Boolean>,
    story: Story,
    focus: FocusManager,
    context: Context,
) = sendStoryReply(sending, story, focus, context, state, replyText(state))

/**
 * Typing a reply pauses the story, and leaving the field resumes it.
 */
private fun onReplyFocusChanged(state: MutableState<Boolean>, focusState: FocusState) = setPaused(state, focusState.isFocused)

private fun CoroutineScope.onViewersClick(paused: MutableState<Boolean>, story: Story, viewers: MutableState<List<StoryView>?>) {
    // Paused while the viewer list is open; closeViewers resumes it.
    setPaused(paused, true)
    launch { loadStoryViewers(story, viewers) }
}

@Composable
private fun RowScope.ViewCountButtonContent(story: Story) {
    Icon(
        painterResource(R.drawable.ic_eye),
        null,
        Modifier.size(18.dp),
        tint = Color.White,
    )
    Spacer(Modifier.width(6.dp))
    Text("${story.viewCount} gesehen", color = Color.White)
}

private fun CoroutineScope.onStoryDeleteClick(onClose: () -> Unit, story: Story) {
    launch { deleteStoryAndClose(onClose, story) }
}

private fun closeViewers(viewers: MutableState<List<StoryView>?>, paused: MutableState<Boolean>) {
    // Null hides the viewer list.
    setViewers(viewers, null)
    setPaused(paused, false)
}

private fun LazyListScope.storyViewerItems(list: List<StoryView>) {
    // Lazy list keys must be unique, so each user id may appear only once in the list.
    items(list, key = { it.user.id }) { StoryViewItem(it) }
}
