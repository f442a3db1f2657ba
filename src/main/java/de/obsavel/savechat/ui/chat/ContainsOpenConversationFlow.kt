package de.obsavel.savechat.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a set of conversation ids to whether it contains the open conversation. */
class ContainsOpenConversationFlow(private val upstream: Flow<Set<String>>, private val viewModel: ChatViewModel) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // One emission per upstream set, even when the boolean repeats the previous value.
        upstream.collect(ContainsOpenConversationCollector(collector, viewModel))
    }
}
