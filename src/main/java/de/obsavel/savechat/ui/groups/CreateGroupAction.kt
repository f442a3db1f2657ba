/*
 * Creates a group from the trimmed title and the chosen user ids, stores the returned conversation
 * and passes its id on, or else puts a message in error.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.core.ServiceLocator

internal suspend fun createGroup(
    title: MutableState<String>,
    chosen: MutableState<Set<String>>,
    onCreated: (String) -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        ServiceLocator.api.createGroup(title.value.trim(), chosen.value.toList())
    }.onSuccess { conversation ->
        ServiceLocator.chats.upsertConversation(conversation)
        onCreated(conversation.id)
    }.onFailure { error.value = readable(it) }
    // Cleared on both success and failure.
    busy.value = false
}
