package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.SocketFrame

import kotlinx.coroutines.flow.FlowCollector

private class FrameCollector(private val repository: ChatRepository) : FlowCollector<SocketFrame> {
    override suspend fun emit(value: SocketFrame) {
        // Frames reach handle one at a time, in emission order.
        repository.handle(value)
    }
}
