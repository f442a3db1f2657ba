/*
 * Turns drags over an image into brush strokes or crop changes, depending on the mode. Pointer
 * positions pass through toImage with origin and shown before they are stored. In DRAW, the stroke
 * in progress grows in current and moves into strokes when the drag ends. In CROP, the drag start
 * picks the crop corner nearest the touch, and each later move updates only that corner of crop.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/** Zeichnen (DRAW) bzw. Beschneiden ziehen (CROP). */
internal class EditGestureHandler(
    private val mode: MutableState<EditMode>,
    private val origin: Offset,
    private val shown: Size,
    private val current: MutableState<List<Offset>>,
    private val strokes: SnapshotStateList<BrushStroke>,
    private val brushColor: MutableState<Color>,
    private val crop: MutableState<Rect>,
) : PointerInputEventHandler {
    /**
     * mode.value is read once here, and detectDragGestures keeps suspending in the chosen branch,
     * so handling another mode needs a new invocation.
     */
    override suspend fun PointerInputScope.invoke() {
        when (mode.value) {
            EditMode.DRAW ->
                detectDragGestures(
                    onDragStart = { current.value = listOf(toImage(origin, shown, it)) },
                    onDragEnd = {
                        if (current.value.isNotEmpty()) {
                            // The brush colour is read at drag end, so a colour change during the
                            // drag applies to the whole stroke.
                            strokes.add(BrushStroke(current.value, brushColor.value, 0.012f))
                        }
                        current.value = emptyList()
                    },
                    onDrag = { change, _ ->
                        current.value = current.value + toImage(origin, shown, change.position)
                    },
                )
            EditMode.CROP -> {
                // The index into the corner list built at drag start (0 top-left, 1 top-right, 2
                // bottom-left, 3 bottom-right); it is chosen once per drag and read by every
                // onDrag.
                var corner = 0
                detectDragGestures(
                    onDragStart = {
                        val p = toImage(origin, shown, it)
                        val corners =
                            listOf(
                                crop.value.topLeft,
                                crop.value.topRight,
                                crop.value.bottomLeft,
                                crop.value.bottomRight,
                            )
                        corner = corners.indices.minBy { (corners[it] - p).getDistance() }
                    },
                    onDrag = { change, _ ->
                        val p = toImage(origin, shown, change.position)
                        val min = 0.08f
                        val c = crop.value
                        crop.value =
                            when (corner) {
                                // Each moved edge stays at least min from the opposite edge. For
                                // example, with left 0.2 and right 0.5, dragging to x 0.6 gives
                                // left = min(0.6, 0.42) = 0.42.
                                0 -> c.copy(left = p.x.coerceAtMost(c.right - min), top = p.y.coerceAtMost(c.bottom - min))
                                1 -> c.copy(top = p.y.coerceAtMost(c.bottom - min), right = p.x.coerceAtLeast(c.left + min))
                                // The right and bottom corners use coerceAtLeast because the moved
                                // edge must stay above the left or top edge plus min.
                                2 -> c.copy(left = p.x.coerceAtMost(c.right - min), bottom = p.y.coerceAtLeast(c.top + min))
                                else -> c.copy(right = p.x.coerceAtLeast(c.left + min), bottom = p.y.coerceAtLeast(c.top + min))
                            }
                    },
                )
            }
            // No drag detection runs, so the image ignores drags in this mode.
            EditMode.NONE -> Unit
        }
    }
}
