package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Poll

/** Abstimmung schliessen und die Antwort cachen. */
internal suspend fun closePoll(poll: Poll) {
    // Failures are ignored; the cache keeps the previous poll state.
    runCatching { ServiceLocator.api.closePoll(poll.id) }
        .onSuccess { PollStore.put(it) }
}
