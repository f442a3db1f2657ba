/*
 * Forwards each emitted conversation's peer downstream; a null conversation is passed on as a null
 * user.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.User
import kotlinx.coroutines.flow.FlowCollector

class ConversationPeerCollector(private val downstream: FlowCollector<User?>) : FlowCollector<Conversation?> {
    override suspend fun emit(value: Conversation?) {
        downstream.emit(value?.peer)
    }
}
