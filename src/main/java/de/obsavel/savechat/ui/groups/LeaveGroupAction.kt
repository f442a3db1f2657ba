/*
 * Leaves a group on the server. Only when that request succeeds does it drop the conversation
 * locally and then call onLeft. A failure is turned into a message and stored in error.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import kotlinx.coroutines.CoroutineScope

internal class LeaveGroupAction(
    private val conversationId: String,
    private val onLeft: () -> Unit,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the leave request itself is guarded; the local cleanup runs after it succeeded.
        runCatching { ServiceLocator.api.leaveGroup(conversationId) }
            .onSuccess {
                // The local conversation is dropped before onLeft runs, so the caller reacts after
                // the local state no longer holds the group.
                ServiceLocator.chats.dropConversation(conversationId)
                onLeft()
            }
            .onFailure { error.value = readable(it) }
    }
}
