/*
 * Turns a message's read and delivered flags into a delivery status for messages the current user
 * sent, then draws that status as one or two check-mark strokes on a Canvas. MessageTicks takes a
 * non-null status, so a null from statusFor has to be handled before calling it.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.data.model.Message

/** Maps a message to our delivery state (only meaningful for messages we sent). */
fun Message.statusFor(myId: String?): MessageStatus? {
    if (myId != null && senderId == myId) {
        // Read is checked before delivered, so a message flagged as both gives Read.
        return when {
            read -> MessageStatus.Read
            delivered -> MessageStatus.Delivered
            else -> MessageStatus.Sent
        }
    }
    // A null myId or a message from someone else gives no status.
    return null
}

/**
 * Delivery ticks drawn on a Canvas:
 *  - Sent: one tick · Delivered: two ticks in baseColor · Read: two ticks in readColor.
 */
@Composable
fun MessageTicks(
    status: MessageStatus,
    baseColor: Color,
    readColor: Color,
    modifier: Modifier = Modifier,
) {
    val double = status != MessageStatus.Sent
    val tint = if (status == MessageStatus.Read) readColor else baseColor
    val tickW = 10.dp
    val tickH = 8.dp
    val gap = 4.5.dp
    // The second tick starts one gap to the right, so the double width is 10 + 4.5 = 14.5 dp and
    // the two ticks overlap by 5.5 dp.
    val width = if (double) tickW + gap else tickW

    Canvas(modifier = modifier.size(width, tickH)) {
        val strokePx = 1.6.dp.toPx()
        val style = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val w = tickW.toPx()
        val h = size.height

        fun drawTick(dx: Float) {
            val path = Path().apply {
                // Points are fractions of one tick's width and the canvas height, so the stroke
                // starts at mid-left, dips near the bottom about a third across, then rises to the
                // top right.
                moveTo(dx + w * 0.02f, h * 0.52f)
                lineTo(dx + w * 0.34f, h * 0.94f)
                lineTo(dx + w * 0.98f, h * 0.06f)
            }
            drawPath(path, color = tint, style = style)
        }

        drawTick(0f)
        // The offset is the gap in pixels, which matches the extra width added for double ticks.
        if (double) drawTick(gap.toPx())
    }
}
