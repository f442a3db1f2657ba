/*
 * Joins a group using an invite token. On success the returned conversation is stored locally and
 * its id is passed to onJoined; on failure the error, passed through readable, goes into
 * errorState.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator

private fun setJoinError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

private fun setJoinBusy(busyState: MutableState<Boolean>, busy: Boolean) {
    busyState.value = busy
}

internal class JoinGroupAction(
    private val token: String,
    private val onJoined: (String) -> Unit,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching {
            ServiceLocator.api.joinByInvite(token)
        }.onSuccess { conversation ->
            ServiceLocator.chats.upsertConversation(conversation)
            onJoined(conversation.id)
        }.onFailure { error ->
            setJoinError(errorState, readable(error))
        }
        // This runs after either outcome, so the busy flag is cleared whether the join succeeded
        // or failed.
        setJoinBusy(busyState, false)
    }
}
