/*
 * Forwards to the downstream collector only the frames whose type is "points"; every other frame
 * is dropped without emitting anything.
 */
package de.obsavel.savechat.ui.chats

import de.obsavel.savechat.data.model.SocketFrame
import kotlinx.coroutines.flow.FlowCollector

class PointsFilterCollector(private val downstream: FlowCollector<SocketFrame>) :
    FlowCollector<SocketFrame> {
    override
    suspend fun emit(value: SocketFrame) {
        if (value.type == "points") {
            downstream.emit(value)
        }
    }
}
