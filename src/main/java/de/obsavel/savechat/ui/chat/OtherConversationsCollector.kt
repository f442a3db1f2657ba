/*
 * Forwards each emitted conversation list without the entries whose id matches the view model's
 * conversationId.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation
import kotlinx.coroutines.flow.FlowCollector

class OtherConversationsCollector(
    private val downstream: FlowCollector<List<Conversation>>,
    private val viewModel: ChatViewModel
) : FlowCollector<List<Conversation>> {
    override suspend fun emit(value: List<Conversation>) {
        // Removes every match and keeps the original order.
        downstream.emit(value.filter { it.id != viewModel.conversationId })
    }
}
