package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the conversation list to all conversations except the open one. */
class OtherConversationsFlow(private val upstream: Flow<List<Conversation>>, private val viewModel: ChatViewModel) : Flow<List<Conversation>> {
    override suspend fun collect(collector: FlowCollector<List<Conversation>>) {
        // The open id is reread for every list emitted upstream, not fixed at collect time.
        upstream.collect(OtherConversationsCollector(collector, viewModel))
    }
}
