package de.obsavel.savechat.data.call

import de.obsavel.savechat.data.model.SocketFrame
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collected socket frame goes straight to manager.handle, in arrival order.
 */
internal class SocketFrameCollector(private val manager: CallManager) : FlowCollector<SocketFrame> {
    override suspend fun emit(frame: SocketFrame) = manager.handle(frame)
}
