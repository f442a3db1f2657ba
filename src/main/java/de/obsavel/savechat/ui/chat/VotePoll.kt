package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Poll

/** Eigene Stimme abgeben und die neue Server-Abstimmung cachen. */
internal suspend fun votePoll(poll: Poll, next: List<String>) {
    // Failures are ignored; the cache keeps the previous poll state.
    runCatching { ServiceLocator.api.vote(poll.id, next) }
        .onSuccess { PollStore.put(it) }
}
