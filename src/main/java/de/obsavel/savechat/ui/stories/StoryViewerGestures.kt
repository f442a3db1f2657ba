package de.obsavel.savechat.ui.stories

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import de.obsavel.savechat.data.model.StoryGroup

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
    // onPress runs on every touch, so a tap also pauses briefly; tryAwaitRelease returns on
    // release or cancel, so the pause is always cleared.
    detectTapGestures(
        onPress = {
            setStoryViewerPaused(paused, true)
            tryAwaitRelease()
            setStoryViewerPaused(paused, false)
        },
        onTap = { offset ->
            if (offset.x < size.width / 3) {
                // size.width / 3 is integer division: at 900 px wide, x below 300 goes back.
                storyViewerPrev(storyIndex, groupIndex, progress)
            } else {
                storyViewerNext(group, groups, onClose, storyIndex, groupIndex)
            }
        },
    )
}
