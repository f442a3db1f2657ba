package de.obsavel.savechat.ui.stories

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.StoryView
import kotlinx.coroutines.delay

@Composable
fun StoryViewer(groups: List<StoryGroup>, startGroup: Int, myId: String?, onClose: () -> Unit) {
    // Clamping to (size - 1).coerceAtLeast(0) keeps the range valid when groups is empty, since
    // coerceIn(0, -1) would throw. For example, 3 groups and startGroup 7 give 2.
    val groupIndexState = remember { mutableIntStateOf(startGroup.coerceIn(0, (groups.size - 1).coerceAtLeast(0))) }
    var groupIndex by groupIndexState
    // Closing runs inside an effect rather than during composition, and the early return skips
    // everything below that needs a group.
    val group = groups.getOrNull(groupIndex) ?: run { LaunchedEffect(Unit) { onClose() }; return }
    // Keyed on groupIndex, so switching groups recomputes the start story.
    val storyIndexState = remember(groupIndex) {
        mutableIntStateOf(
            // Andere: beim ersten ungesehenen Story starten, sonst beim Anfang.
            // Eigene Stories beginnen immer von vorn.
            if (group.user.id == myId) 0
            else group.stories.indexOfFirst { !it.viewed }.let { if (it < 0) 0 else it },
        )
    }
    var storyIndex by storyIndexState
    val story = group.stories.getOrNull(storyIndex)
        ?: run { LaunchedEffect(Unit) { onClose() }; return }
    val own = group.user.id == myId
    val scope = rememberCoroutineScope()
    // Keyed on story.id so each story starts at 0. Pausing or opening viewers restarts the timer
    // effect but keeps this value, so playback resumes where it stopped.
    var progress by remember(story.id) { mutableFloatStateOf(0f) }
    var paused by remember { mutableStateOf(false) }
    // null = kein Viewer-Sheet offen.
    var viewers by remember { mutableStateOf<List<StoryView>?>(null) }
    // A null mime counts as not video, so the timer drives it.
    val isVideo = story.mime?.startsWith("video/") == true

    // Als gesehen melden, sobald die Story abgespielt wird (nicht für eigene).
    LaunchedEffect(story.id) { if (!own && !story.viewed) ServiceLocator.stories.markViewed(story.id) }

    // Auto-Advance per Timer, außer bei Videos. Steht still, solange
    // pausiert oder ein Viewer-Panel offen ist.
    LaunchedEffect(story.id, paused, viewers) {
        if (isVideo || paused || viewers != null) return@LaunchedEffect
        while (progress < 1f) {
            delay(50)
            progress += 0.01f    // ~5s je Story
        }
        nextStory(group, groups, onClose, storyIndexState, groupIndexState)
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        storyDialogContent(
            story = story, storyIndex = storyIndex, onStoryIndex = { storyIndex = it },
            progress = progress, group = group, groups = groups, onClose = onClose,
            paused = paused, onPaused = { paused = it }, groupIndex = groupIndex,
            onGroupIndex = { groupIndex = it }, isVideo = isVideo, own = own,
            scope = scope, viewers = viewers, onViewers = { viewers = it },
        )
    }
}
