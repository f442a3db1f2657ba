/*
 * Forwards, for each emitted id set, whether it contains the view model's conversation id.
 */
package de.obsavel.savechat.ui.chat

import kotlinx.coroutines.flow.FlowCollector

class ContainsOpenConversationCollector(
    private val downstream: FlowCollector<Boolean>,
    private val viewModel: ChatViewModel
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Reads conversationId anew on every emission.
        downstream.emit(value.contains(viewModel.conversationId))
    }
}
