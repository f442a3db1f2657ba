/*
 * Wraps an upstream conversation flow so that collectors receive the peer of each emitted
 * conversation through ConversationPeerCollector.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the open conversation to its peer. */
class ConversationPeerFlow(private val upstream: Flow<Conversation?>) : Flow<User?> {
    /**
     * Suspends until the upstream flow completes.
     */
    override suspend fun collect(collector: FlowCollector<User?>) {
        upstream.collect(ConversationPeerCollector(collector))
    }
}
