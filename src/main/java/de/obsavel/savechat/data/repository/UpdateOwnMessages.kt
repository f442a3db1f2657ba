package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.Message

private suspend fun updateOwnMessages(changed: List<Message>, repository: ChatRepository) {
    // For a repeated id, only the first message is written.
    for (message in changed.distinctBy { it.id }) {
        // A failed upsert is skipped; the remaining messages are still written.
        runCatching { repository.cache.upsertMessage(message) }
    }
}
