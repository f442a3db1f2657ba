/*
 * Draws the stories feature in Jetpack Compose: avatars with a story ring, a full-screen story
 * viewer, and a composer for new stories. StoryViewer keeps the group index, story index,
 * progress, paused flag and viewer list in remembered state holders. It passes those holders to
 * storyDialogContent and to small top-level helpers, which read and write them directly. Stories
 * advance when a timer effect fills the progress, when a video finishes or when the user taps, and
 * nextStory and storyViewerPrev move across story and group boundaries. StoryComposer either picks
 * gallery media or opens a text editor, then publishStory uploads through ServiceLocator.api,
 * refreshes ServiceLocator.stories and closes.
 */
package de.obsavel.savechat.ui.stories

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Story
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.StoryView
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val STORY_SECONDS = 5

/**
 * Background choices offered for text stories; the composer starts with the first entry, and
 * swatches are matched to the selection by plain string equality.
 */
val StoryColors = listOf(
    "#3b82f6", "#8b5cf6", "#ec4899",
    "#ef4444", "#f59e0b", "#10b981", "#0f172a",
)

/**
 * The first and last stops are the same colour, so the sweep gradient wraps around the circle
 * without a hard edge where 360° meets 0°.
 */
private val StoryGradient = listOf(
    Color(0xFFFEDA75), Color(0xFFFA7E1E), Color(0xFFD62976),
    Color(0xFF962FBF), Color(0xFF4F5BD5), Color(0xFFFEDA75),
)

/** Parses a hex colour string; falls back to a default blue if it can't be parsed. */
private fun parseColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFF3B82F6))

/**
 * Turns an epoch-millisecond timestamp into a short German relative label by using whole minutes
 * since now.
 */
internal fun timeAgo(ms: Long): String {
    // Integer division truncates, so 119 seconds ago gives 1 minute. A timestamp in the future
    // gives a negative count, which falls into the first branch.
    val minutes = (System.currentTimeMillis() - ms) / 60_000
    return when {
        minutes < 1 -> "gerade eben"
        // From 60 minutes on, the label counts whole hours with no cap: 90 minutes gives "vor 1
        // Std." and 1500 minutes gives "vor 25 Std.".
        minutes < 60 -> "vor $minutes Min."
        else -> "vor ${minutes / 60} Std."
    }
}

/**
 * Story-Ring: ungesehen = animierter bunter Verlauf-Ring, gesehen = dezenter Rand.
 */
@Composable
fun BoxScope.StoryRing(unseen: Boolean, width: Dp = 2.5.dp) {
    val c = SaveChatTheme.colors
    // Seen stories get a static thin border at 45% of the secondary text colour, and the function
    // returns before any animation is created.
    if (!unseen) {
        Box(
            Modifier
                .matchParentSize()
                .border(1.5.dp, c.textSecondary.copy(alpha = 0.45f), CircleShape)
        )
        return
    }
    // The infinite transition is created only on the unseen path. Because the early return is a
    // fixed branch per call, the remember calls keep a stable order within each branch.
    val anim = rememberInfiniteTransition(label = "storyRing")
    // One full turn every 6000 ms at linear speed, restarting from 0° at each cycle so the
    // rotation never eases.
    val angle by anim.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "turn",
    )
    // rotationZ in graphicsLayer rotates only this ring layer, so the avatar drawn above it stays
    // still while the gradient spins.
    Box(
        Modifier
            .matchParentSize()
            .graphicsLayer { rotationZ = angle }
            .border(
                width,
                Brush.sweepGradient(StoryGradient),
                CircleShape,
            )
    )
}

/** Avatar mit Story-Ring + optionalen Status-Indikatoren. */
@Composable
fun StoryAvatar(
    name: String,
    avatarUrl: String?,
    hasStory: Boolean,
    allSeen: Boolean,
    size: Int = 58,
    online: Boolean = false,
    dnd: Boolean = false,
    badge: (@Composable BoxScope.() -> Unit)? = null,
) {
    val c = SaveChatTheme.colors
    // The outer box is 8 dp larger than the avatar, which leaves 4 dp on each side for the ring.
    // For example, the default size of 58 gives a 66 dp box.
    Box(Modifier.size((size + 8).dp), contentAlignment = Alignment.Center) {
        // The ring is drawn first so the avatar sits on top of it. With no story, there is no ring
        // at all, whatever the value of allSeen.
        if (hasStory) StoryRing(unseen = !allSeen)
        de.obsavel.savechat.ui.components.Avatar(
            name = name,
            imageUrl = ServiceLocator.api.mediaUrl(avatarUrl),
            size = size,
            online = online,
            showOnline = online,
            dnd = dnd,
        )
        // The optional badge runs in the same BoxScope, so it can align itself against the
        // ring-sized box.
        badge?.invoke(this)
    }
}

/**
 * Full-screen story player over a list of groups. It owns every piece of playback state and
 * re-derives the current group and story from the indices on each recomposition.
 */
@Composable
fun StoryViewer(groups: List<StoryGroup>, startGroup: Int, myId: String?, onClose: () -> Unit) {
    // The start index is clamped into range. For example, startGroup 7 with 3 groups gives 2, and
    // an empty list gives the range 0..0.
    val groupIndexState = remember { mutableIntStateOf(startGroup.coerceIn(0, (groups.size - 1).coerceAtLeast(0))) }
    var groupIndex by groupIndexState
    // If the index points past the list, for example when groups is empty, the viewer asks to
    // close from an effect instead of from composition, and renders nothing.
    val group = groups.getOrNull(groupIndex) ?: run { LaunchedEffect(Unit) { onClose() }; return }
    // Keyed on groupIndex, so each change of group recomputes the starting story. This happens
    // both when moving forward and when moving back.
    val storyIndexState = remember(groupIndex) {
        mutableIntStateOf(
            // Andere: beim ersten ungesehenen Story starten, sonst beim Anfang.
            // Eigene Stories beginnen immer von vorn.
            if (group.user.id == myId) 0
            else group.stories.indexOfFirst { !it.viewed }.let { if (it < 0) 0 else it },
        )
    }
    var storyIndex by storyIndexState
    // A story index outside the group closes the viewer in the same way as a missing group.
    val story = group.stories.getOrNull(storyIndex)
        ?: run { LaunchedEffect(Unit) { onClose() }; return }
    val own = group.user.id == myId
    val scope = rememberCoroutineScope()
    // Keyed on story.id, so every new story starts its bar at 0. Pausing keeps the same holder, so
    // progress resumes where it stopped.
    val progressState = remember(story.id) { mutableFloatStateOf(0f) }
    var progress by progressState
    val pausedState = remember { mutableStateOf(false) }
    var paused by pausedState
    // null = kein Viewer-Sheet offen.
    val viewersState = remember { mutableStateOf<List<StoryView>?>(null) }
    val viewers by viewersState
    // Only a video MIME type switches to VideoView playback and turns off the timer. A null mime
    // counts as not a video.
    val isVideo = story.mime?.startsWith("video/") == true

    // Als gesehen melden, sobald die Story abgespielt wird (nicht für eigene).
    LaunchedEffect(story.id) { if (!own && !story.viewed) ServiceLocator.stories.markViewed(story.id) }

    // Auto-Advance per Timer, außer bei Videos. Steht still, solange
    // pausiert oder ein Viewer-Panel offen ist.
    LaunchedEffect(story.id, paused, viewers) {
        // Pausing, opening the sheet or changing story cancels this effect and restarts it with
        // the new keys. The early return leaves progress frozen at its current value.
        if (isVideo || paused || viewers != null) return@LaunchedEffect
        // Each step adds 0.01 after 50 ms, so about 100 steps or 5000 ms of delay fill the bar.
        // Time spent paused is not counted, because the effect stops and later resumes from the
        // stored progress.
        while (progress < 1f) {
            delay(50)
            progress += 0.01f    // ~5s je Story
        }
        // Runs only if the loop finished without cancellation, meaning the bar reached 1.
        nextStory(group, groups, onClose, storyIndexState, groupIndexState)
    }

    // With the platform default width off and decorFitsSystemWindows false, the dialog fills the
    // screen behind the system bars. This is why the content below pads itself with window insets.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The state holders are passed themselves, not their values, so gestures, the video view
        // and buttons inside can change the story, group, pause and sheet state.
        storyDialogContent(
            story = story, storyIndex = storyIndexState, progress = progressState, group = group,
            groups = groups, onClose = onClose, paused = pausedState, groupIndex = groupIndexState,
            isVideo = isVideo, own = own, scope = scope, viewers = viewersState,
        )
    }
}


/** Weiter: nächste Story der Gruppe, dann nächste Gruppe, dann schließen. */
private fun nextStory(
    group: StoryGroup,
    groups: List<StoryGroup>,
    onClose: () -> Unit,
    storyIndex: MutableIntState,
    groupIndex: MutableIntState,
) {
    // Moving to the next group resets the story index through its remember key.
    if (storyIndex.intValue < group.stories.lastIndex) storyIndex.intValue++
    else if (groupIndex.intValue < groups.lastIndex) groupIndex.intValue++
    else onClose()
}

/** Zurück: vorige Story, dann vorige Gruppe, in der ersten Story von vorn. */
private fun storyViewerPrev(storyIndex: MutableIntState, groupIndex: MutableIntState, progress: MutableFloatState) {
    // A previous group starts at the story chosen by the storyIndex remember in StoryViewer, not
    // at that group's last story. On the very first story of the first group, only the progress
    // bar restarts.
    if (storyIndex.intValue > 0) storyIndex.intValue--
    else if (groupIndex.intValue > 0) groupIndex.intValue--
    else progress.floatValue = 0f
}

/**
 * Thin accessors over the state holders. A read through them during composition subscribes the
 * caller like a direct .value read, and a write triggers recomposition.
 */
private fun isPaused(state: MutableState<Boolean>): Boolean = state.value
private fun setPaused(state: MutableState<Boolean>, paused: Boolean) { state.value = paused }
private fun currentStoryIndex(state: MutableIntState): Int = state.intValue
private fun currentProgress(state: MutableFloatState): Float = state.floatValue
private fun setReplyText(state: MutableState<String>, text: String) { state.value = text }
private fun setViewers(state: MutableState<List<StoryView>?>, viewers: List<StoryView>?) { state.value = viewers }

// The story viewer pauses whenever the reply box has focus, so the progress
// bar freezes & the video pauses while the keyboard is open.
@Composable
private fun storyDialogContent(
    story: Story,
    storyIndex: MutableIntState,
    progress: MutableFloatState,
    group: StoryGroup,
    groups: List<StoryGroup>,
    onClose: () -> Unit,
    paused: MutableState<Boolean>,
    groupIndex: MutableIntState,
    isVideo: Boolean,
    own: Boolean,
    scope: CoroutineScope,
    viewers: MutableState<List<StoryView>?>,
) {
    // own decides between the reply row and the owner bar, and changes the header title and the
    // caption padding.
    Box(
        // Text stories paint their background colour, media stories sit on black.
        modifier = Modifier
            .fillMaxSize()
            .background(if (story.mediaId == null) parseColor(story.background) else Color.Black)
            // Keyed on story.id so the detector restarts for each story.
            .pointerInput(story.id, storyViewerGestures(paused, storyIndex, groupIndex, progress, group, groups, onClose)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The media URL is resolved once per composition and shared by the video and image
        // branches. Text stories never read it.
        val url = ServiceLocator.api.mediaUrl(story.mediaId)
        // Which of the three renderers is used depends only on mediaId and the MIME check, never
        // on the text.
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
            key(story.id) {
                // key(story.id) throws away the old AndroidView when the story changes. The
                // factory runs only once per view, so a reused view would keep playing the
                // previous URL with the previous completion handler.
                AndroidView(
                    // Completion is the only way a video story advances without a tap.
                    factory = { ctx -> createStoryVideoView(url.orEmpty(), group, groups, onClose, storyIndex, groupIndex, ctx) },
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                    onRelease = ::stopVideo,
                    update = { v: VideoView -> applyPlayback(paused, v) },
                )
            }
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
            // The bottom padding is larger on own stories (56 dp against 40 dp), leaving room for
            // the owner bar that overlaps this caption area.
            Text(
                text = story.text,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 20.dp, vertical = (if (own) 56 else 40).dp),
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
                // One segment per story in the group, each given equal width through weight(1f).
                group.stories.forEachIndexed { i: Int, _ ->
                    // Completed segments are full, the current one shows the
                    // progress, upcoming ones are empty.
                    LinearProgressIndicator(
                        progress = { storyProgress(i, isVideo, storyIndex, progress) },
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.35f),
                    )
                }
            }
            // Vertical gap between the progress segments and the header row.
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
                        text = if (own) "Deine Story" else group.user.displayName,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Age of the current story, computed each time the header recomposes.
                    Text(
                        text = timeAgo(story.createdAt),
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Closes through the same onClose used by dialog dismissal and by reaching the end
                // of the last group.
                IconButton(onClick = onClose, content = ComposableSingletonsStories.lambda1434154419)
            }
        }

        // Reply row with quick reactions (not shown on own stories). The
        // input sits on a dark container so the text reads on any background.
        if (!own) {
            // The draft is keyed on story.id, so moving to another story clears it. The sending
            // flag is not keyed, so an in-flight send keeps the controls disabled across story
            // changes.
            val reply = remember(story.id) { mutableStateOf("") }
            val sending = remember { mutableStateOf(false) }
            val context = LocalContext.current
            // Passed to the send helpers so that a successful reply can drop focus, which also
            // hides the keyboard and unpauses the story.
            val focusManager = LocalFocusManager.current

            // imePadding lifts the whole reply area above the keyboard, and the navigation-bar
            // inset keeps it clear of the gesture area.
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
                    // Each emoji is sent as the whole reply text. It bypasses the draft field and
                    // leaves the typed text in place.
                    val emojis = listOf("❤️", "😂", "😮", "🔥", "👏")
                    // Taps are disabled while any send is in flight, which blocks double sends
                    // from quick repeated taps.
                    emojis.forEach { emoji ->
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.35f))
                                // One-tap react & send.
                                .clickable(enabled = !isSending(sending), onClick = { scope.sendReplyText(emoji, sending, story, focusManager, context) })
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            Text(text = emoji, fontSize = 18.sp)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Gaining focus sets paused to true and losing it sets paused to false. This
                    // freezes the timer effect and pauses the VideoView through applyPlayback.
                    OutlinedTextField(
                        value = replyText(reply),
                        onValueChange = { onReplyTextChanged(reply, it) },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { onReplyFocusChanged(paused, it) },
                        placeholder = ComposableSingletonsStories.lambda1739409664,
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = { scope.onReplyKeyboardSend(reply, sending, story, focusManager, context, this) }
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
                    // The send button stays disabled for blank or whitespace-only drafts and
                    // during a send, matching the guard in sendStoryReply.
                    IconButton(
                        onClick = { scope.onReplySendClick(reply, sending, story, focusManager, context) },
                        enabled = replyText(reply).isNotBlank() && !isSending(sending),
                        content = ComposableSingletonsStories.lambda1516980933,
                    )
                }
            }
        }

        // Owner: bottom bar with viewer count + delete button.
        if (own) Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Shows the view count stored on the story. Tapping it pauses playback and loads the
            // full list into the viewers state.
            TextButton(
                onClick = { scope.onViewersClick(paused, story, viewers) },
                content = { ViewCountButtonContent(story) },
            )
            Spacer(modifier = Modifier.weight(1f))
            // The delete runs in the composition's coroutine scope and closes the viewer after the
            // refresh.
            IconButton(
                // The viewer closes whether or not the delete succeeded.
                onClick = { scope.onStoryDeleteClick(onClose, story) },
                content = ComposableSingletonsStories.lambda184967001,
            )
        }

        // Owner: slide-up viewer sheet. Renders only when we have a list
        // (i.e. after the owner tapped the viewer button).
        val v = viewers.value

        // Any non-null list opens the sheet, including an empty one. The same non-null value also
        // stops the auto-advance timer in StoryViewer.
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
                    // Clears the list and unpauses, which resumes both the timer and the video.
                    IconButton(
                        onClick = { closeViewers(viewers, paused) },
                        content = ComposableSingletonsStories.lambda444990222,
                    )
                }
                // An empty list, which is also the result of a failed load, shows a placeholder
                // above an empty LazyColumn.
                if (v.isEmpty()) {
                    Text(
                        text = "Noch niemand.",
                        color = SaveChatTheme.colors.textSecondary,
                    )
                }
                LazyColumn { storyViewerItems(v) }
            }
        }
    }
}

/**
 * Builds a VideoView that starts as soon as it is prepared. When playback ends it calls nextStory
 * with the captured state holders, so it advances exactly as a tap on the right side would.
 */
private fun createStoryVideoView(
    url: String,
    group: StoryGroup,
    groups: List<StoryGroup>,
    onFinished: () -> Unit,
    storyIndex: MutableIntState,
    groupIndex: MutableIntState,
    ctx: Context,
) = VideoView(ctx).apply {
    setVideoURI(Uri.parse(url))
    setOnPreparedListener { start() }
    // The group and list are captured when the view is created. This matches the current story
    // because the view is recreated for each story.id.
    setOnCompletionListener { nextStory(group, groups, onFinished, storyIndex, groupIndex) }
}

/**
 * Runs from AndroidView's update. It reads paused through the state holder, so each change of the
 * pause flag reruns it and pauses or resumes the player.
 */
private fun applyPlayback(paused: MutableState<Boolean>, v: VideoView) {
    if (isPaused(paused)) {
        v.pause()
    } else if (!v.isPlaying) {
        // Only resumes if the view is not already playing, so repeated updates while unpaused do
        // not restart playback.
        v.start()
    }
}

/**
 * Called when the AndroidView leaves composition, so a video does not keep playing after the story
 * or dialog goes away.
 */
private fun stopVideo(view: VideoView) = view.stopPlayback()

/**
 * Fill value for one progress segment. Example: with story index 2 and progress 0.4, positions 0
 * and 1 give 1, position 2 gives 0.4 and position 3 gives 0.
 */
private fun storyProgress(
    position: Int,
    isVideo: Boolean,
    storyIndex: MutableIntState,
    progress: MutableFloatState,
) = when {
    position < currentStoryIndex(storyIndex) -> 1f
    // Stories before the current one show a full bar, later ones an empty bar, and the current one
    // shows live progress unless it is a video.
    position == currentStoryIndex(storyIndex) -> if (isVideo) 0f else currentProgress(progress)
    else -> 0f
}

private fun replyText(state: MutableState<String>) = state.value

private fun isSending(state: MutableState<Boolean>) = state.value

/**
 * Shared send path for emoji taps, the IME send action and the send button. On success it clears
 * the given draft holder and drops focus; on failure it shows a toast with the server's message
 * when the error is an ApiException.
 */
private fun CoroutineScope.sendStoryReply(
    sending: MutableState<Boolean>,
    story: Story,
    focus: FocusManager,
    context: Context,
    reply: MutableState<String>,
    text: String,
) {
    // Blank text and a send already in flight are both ignored before anything is launched.
    if (text.isBlank() || isSending(sending)) return
    // Set before launching, so a second call in the same frame already sees sending as true.
    setSending(sending, true)
    launch {
        // The text is trimmed before it is sent. Every thrown error becomes a failure here, so the
        // flag reset below always runs.
        runCatching { ServiceLocator.api.replyToStory(story.id, text.trim()) }
            .onSuccess {
                // Only the holder passed in is cleared. For emoji reactions that holder is a
                // throwaway, so the user's draft survives.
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
        setSending(sending, false)
    }
}

/**
 * Used by the emoji chips. It wraps the emoji in a fresh, unobserved state holder as the draft to
 * clear, so the real reply field is left as it is.
 */
private fun CoroutineScope.sendReplyText(
    text: String,
    sending: MutableState<Boolean>,
    story: Story,
    focus: FocusManager,
    context: Context,
) = sendStoryReply(sending, story, focus, context, mutableStateOf(""), text)

private fun onReplyTextChanged(state: MutableState<String>, text: String) = setReplyText(state, text)

/**
 * Handles the IME send action. It sends the current draft, and the action scope is not used.
 */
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
 * Ties the pause flag directly to the reply field's focus. Losing focus unpauses even if something
 * else had paused playback.
 */
private fun onReplyFocusChanged(state: MutableState<Boolean>, focusState: FocusState) = setPaused(state, focusState.isFocused)

private fun CoroutineScope.onViewersClick(paused: MutableState<Boolean>, story: Story, viewers: MutableState<List<StoryView>?>) {
    // Pauses first so the timer stops while the viewer request is still loading. closeViewers
    // undoes both the pause and the list.
    setPaused(paused, true)
    launch { storyViewersLoader(story, viewers) }
}

/**
 * Label of the owner's view-count button, an eye icon and the count, laid out in the button's
 * RowScope.
 */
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
    // Launched in the composable's scope, so leaving the composition cancels a delete that has not
    // finished.
    launch { storyDeleter(story, onClose) }
}

private fun closeViewers(viewers: MutableState<List<StoryView>?>, paused: MutableState<Boolean>) {
    // Both steps are needed: clearing only the list would leave paused set by onViewersClick and
    // the story frozen.
    setViewers(viewers, null)
    setPaused(paused, false)
}

private fun LazyListScope.storyViewerItems(list: List<StoryView>) {
    // Items are keyed by user id, so each user must appear only once in the list, because
    // LazyColumn rejects duplicate keys.
    items(list, key = { it.user.id }) { StoryViewItem(it) }
}


/** Eine Zeile der Viewer-Liste: wer die Story gesehen hat und wann. */
@Composable
private fun StoryViewItem(item: StoryView) {
    // One row for a viewer: avatar, display name and how long ago they viewed the story.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = item.user.displayName,
            imageUrl = ServiceLocator.api.mediaUrl(item.user.avatarUrl),
            size = 34,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = item.user.displayName,
                color = SaveChatTheme.colors.textPrimary,
            )
            // viewedAt goes through the same minute and hour rounding as the story's own age.
            Text(
                text = timeAgo(item.viewedAt),
                color = SaveChatTheme.colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// A press keeps the story paused until release; a tap on the left third goes
// back, anywhere else goes forward.
private fun storyViewerGestures(
    paused: MutableState<Boolean>,
    storyIndex: MutableIntState,
    groupIndex: MutableIntState,
    progress: MutableFloatState,
    group: StoryGroup,
    groups: List<StoryGroup>,
    onClose: () -> Unit,
): PointerInputEventHandler = PointerInputEventHandler {
    // onPress runs for every touch, including taps, so each tap briefly pauses and then unpauses.
    // tryAwaitRelease also returns when the gesture is cancelled, so paused cannot stay stuck at
    // true.
    detectTapGestures(
        onPress = {
            setPaused(paused, true)
            tryAwaitRelease()
            setPaused(paused, false)
        },
        onTap = { offset ->
            if (offset.x < size.width / 3) {
                // The left third goes back. For example, on a 1080 px wide box, taps with x below
                // 360 go back and the rest go forward.
                storyViewerPrev(storyIndex, groupIndex, progress)
            } else {
                nextStory(group, groups, onClose, storyIndex, groupIndex)
            }
        },
    )
}

// Deletes the story (failures ignored), then refreshes the stories and closes the viewer.
private suspend fun storyDeleter(story: Story, onClose: () -> Unit) {
    // A failed delete is swallowed, and the refresh and close still run.
    runCatching { ServiceLocator.api.deleteStory(story.id) }
    // The refresh happens before closing, so the list behind the dialog no longer shows the story
    // on success.
    ServiceLocator.stories.refresh()
    onClose()
}

// Loads who viewed the story; an empty list if the request fails.
private suspend fun storyViewersLoader(
    story: Story,
    viewers: MutableState<List<StoryView>?>,
) {
    // Failure becomes an empty list rather than null, so the sheet still opens and shows the
    // placeholder.
    val loaded = runCatching { ServiceLocator.api.storyViews(story.id) }.getOrDefault(emptyList())
    setViewers(viewers, loaded)
}

// ----- Story-Erstellung -----

/**
 * Vollbild-Dialog zum Erstellen einer Story: Galerie-Bild/-Video (optional mit Text) oder ein
 * farbiger Text. Das Ergebnis wird über den API-Client hochgeladen und die Liste refresht.
 */
@Composable
fun StoryComposer(onDone: () -> Unit) {
    // Only the accent colour is used from this, for the post button.
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /** Gewählte URI aus der Galerie-Auswahl; null im Text-Modus. */
    val picked = remember { mutableStateOf<Uri?>(null) }
    // True after the user picks a text story. When media is picked, the media takes precedence
    // over this flag.
    val showEditor = remember { mutableStateOf(false) }
    // One text buffer serves as the caption for media stories and as the body for text stories.
    val text = remember { mutableStateOf("") }
    val color = remember { mutableStateOf(StoryColors.first()) }
    val sending = remember { mutableStateOf(false) }
    // Null hides the error line. publishStory clears it at the start of each attempt.
    val error = remember { mutableStateOf<String?>(null) }

    // PickVisualMedia braucht keine Laufzeit-Berechtigung.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // A picked URI switches the content to the media preview and enables posting even with
            // no text.
            setPicked(picked, uri)
        } else if (isEditorShown(showEditor).not()) {
            // Auswahl abgebrochen: Composer direkt wieder schließen.
            onDone()
        }
    }

    LaunchedEffect(Unit) { }

    // Full-screen in the same way as the viewer, so the content pads itself with system-bar and
    // keyboard insets.
    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // All state holders are handed down, so the content can switch modes, edit text and
        // colour, and start a publish.
        StoryComposerContent(picked, showEditor, color, context, onDone, text, launcher, error, scope, colors, sending)
    }

}

private fun getPicked(state: MutableState<Uri?>): Uri? = state.value
private fun isEditorShown(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun getText(state: MutableState<String>): String = state.value
private fun getColor(state: MutableState<String>): String = state.value
private fun getSending(state: MutableState<Boolean>): Boolean = state.value
private fun setSending(state: MutableState<Boolean>, sending: Boolean) { state.value = sending }
private fun getError(state: MutableState<String?>): String? = state.value

/**
 * Uploads the picked media with the text as caption, or posts a text story with the chosen colour.
 * It then refreshes the story list and closes. The sending flag brackets the whole attempt, so the
 * post button shows a spinner and stays disabled meanwhile.
 */
private fun publishStory(scope: CoroutineScope, sending: MutableState<Boolean>, error: MutableState<String?>, context: Context, onDone: () -> Unit, picked: MutableState<Uri?>, text: MutableState<String>, color: MutableState<String>) {
    setSending(sending, true)
    setError(error, null)
    scope.launch {
        try {
            val uri = getPicked(picked)
            // Media takes precedence: if a URI is set, the chosen colour is ignored.
            if (uri != null) {
                ServiceLocator.api.postStoryMedia(context, uri, getText(text))
            } else {
                ServiceLocator.api.postStoryText(getText(text), getColor(color))
            }
            // If the upload or this refresh throws, the catch blocks below run, and the composer
            // stays open with an error.
            ServiceLocator.stories.refresh()
            onDone()
        } catch (e: CancellationException) {
            // Rethrown so cancellation of the scope, for example when the dialog leaves
            // composition, is not shown as an error. It must come before the Exception catch,
            // because it is itself an Exception.
            throw e
        } catch (e: ApiException) {
            // An API error shows the server's own message; every other failure gets the fixed
            // fallback text.
            setError(error, e.serverMessage)
        } catch (e: Exception) {
            setError(error, "Story konnte nicht veröffentlicht werden.")
        } finally {
            // Runs on success, on failure and on cancellation, so the post button never stays in
            // its busy state.
            setSending(sending, false)
        }
    }
}

private fun setPicked(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }
private fun setError(state: MutableState<String?>, error: String?) { state.value = error }

// Callback that runs the composer's publish step with its current state.
private fun storyComposerPublishRef(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    err: MutableState<String?>,
    ctx: Context,
    onDone: () -> Unit,
    picked: MutableState<Uri?>,
    caption: MutableState<String>,
    bg: MutableState<String>,
): () -> Unit = { publishStory(scope, sending, err, ctx, onDone, picked, caption, bg) }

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
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    colors: SaveChatColors,
    busy: MutableState<Boolean>,
) {
    // The chosen colour fills the screen only in text mode. Media previews and the initial choice
    // screen use black.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (mediaUri.value == null && showEditor.value) {
                    parseColor(colorHex.value)
                } else {
                    Color.Black
                },
            )
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The branches are checked in order: picked media first, then the text editor, then the
        // start screen with the two choices.
        when {
            mediaUri.value != null -> {
                val uri = mediaUri.value!!
                // The MIME type from the content resolver decides between video and image. A null
                // type falls to the image branch.
                val mime = context.contentResolver.getType(uri)
                if (mime?.startsWith("video/") == true) {
                    // The factory sets the URI and starts playback on prepare. The update attaches
                    // a MediaController so the user can scrub the preview.
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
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

            // The centred editor writes straight into the shared text state, and its white text
            // sits on the chosen background.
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
                // Shown until the user either picks media or opens the text editor. Picking media
                // and then cancelling the picker from here closes the composer.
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
                    // The picker offers photos and videos alike.
                    Button(
                        onClick = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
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
                    // Switches to text mode only. No media is picked and the background colour now
                    // applies.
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

        // Always visible in every mode, and it closes without posting.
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

        // The bottom bar with error, swatches, caption and post button appears only after a mode
        // is chosen.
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
                // Shows the last publish error in a light red above the controls.
                if (error.value != null) {
                    Text(
                        text = error.value!!,
                        color = Color(0xFFFF8A80),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Colour swatches are offered only for text stories, because media stories never
                // send a colour.
                if (showEditor.value && mediaUri.value == null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(bottom = 10.dp),
                    ) {
                        // Example: if colorHex is "#ec4899", that swatch gets a 3 dp white border
                        // and the others get 1 dp.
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
                    // Media stories get a single-line caption field. In text mode the body is
                    // typed in the centred editor instead.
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
                        // Takes up the free width in text mode, so the post button stays at the
                        // end of the row.
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.width(10.dp))
                    // Media can be posted without text, but a text story needs non-blank text. For
                    // example, "   " with no media keeps the button disabled.
                    Button(
                        onClick = { publishStory(scope, busy, error, context, onClose, mediaUri, text, colorHex) },
                        enabled = !busy.value &&
                            (mediaUri.value != null || text.value.isNotBlank()),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                    ) {
                        // While an upload is running, a small spinner replaces the icon and label.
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
