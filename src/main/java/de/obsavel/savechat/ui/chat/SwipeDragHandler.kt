package de.obsavel.savechat.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Swipe-to-reply gesture: drag the bubble right, clamped to maxDrag. Arms with haptic feedback
 * once the threshold is passed and disarms when dragged back below it. On release onReply() is
 * called if armed; on release or cancel the bubble animates back to its rest position.
 */
internal class SwipeDragHandler(
    private val onReply: () -> Unit,
    private val dragScope: CoroutineScope,
    private val armed: MutableState<Boolean>,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val maxDrag: Float,
    private val threshold: Float,
    private val haptics: HapticFeedback,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Drags are clamped to 0..maxDrag, so the bubble never moves left of rest. Events are
        // consumed only while the bubble is displaced, so a leftward drag from rest stays
        // available to other handlers.
        detectHorizontalDragGestures(
            onDragEnd = {
                if (armed.value) onReply()
                armed.value = false
                dragScope.launch { drag.animateTo(0f) }
            },
            onDragCancel = {
                armed.value = false
                dragScope.launch { drag.animateTo(0f) }
            },
            onHorizontalDrag = { change, dragAmount ->
                val next = (drag.value + dragAmount).coerceIn(0f, maxDrag)
                if (next > 0f) change.consume()
                dragScope.launch { drag.snapTo(next) }
                when {
                    // Haptics fire only on the transition into armed, so staying past the
                    // threshold buzzes once. Crossing it again after dropping back buzzes again.
                    !armed.value && next >= threshold -> {
                        armed.value = true
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    // Dragging back below the threshold disarms, so releasing there skips onReply.
                    armed.value && next < threshold -> armed.value = false
                }
            },
        )
    }
}
