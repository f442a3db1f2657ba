package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the conversation list to the conversation currently open in the view model. */
class OpenConversationFlow(private val upstream: Flow<List<Conversation>>, private val viewModel: ChatViewModel) : Flow<Conversation?> {
    override suspend fun collect(collector: FlowCollector<Conversation?>) {
        // The open id is reread for every emitted list, so changing it alone emits nothing. Null
        // when no conversation matches.
        upstream.collect { conversations ->
            collector.emit(conversations.firstOrNull { it.id == viewModel.conversationId })
        }
    }
}
