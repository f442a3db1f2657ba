package de.obsavel.savechat.ui.calendar

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.EventRequest

private suspend fun saveEvent(
    existing: ChatEvent?,
    request: EventRequest,
    chatId: MutableState<String?>,
    onDismiss: () -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        if (existing == null)
            // A null chatId throws here; runCatching turns that into an error message.
            ServiceLocator.events.create(chatId.value!!, request)
        else ServiceLocator.events.update(existing.id, request)
    }.onSuccess { onDismiss() }.onFailure {
        error.value = readable(it)
    }
    // Runs after both success and failure, so the busy flag is always cleared.
    busy.value = false
}
