package de.obsavel.savechat.ui.calendar

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import kotlinx.coroutines.CoroutineScope

internal class CancelEventAction(
    private val event: ChatEvent,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed cancel is not rethrown; its throwable is turned into text by readable and
        // stored in error.
        runCatching {
            ServiceLocator.events.cancel(event.id)
        }.onFailure {
            error.value = readable(it)
        }
    }
}
