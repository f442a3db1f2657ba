package de.obsavel.savechat.ui.calendar

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent

private suspend fun sendRsvp(event: ChatEvent, status: String) {
    // Any failure is discarded, so neither the caller nor the UI learns of it.
    runCatching { ServiceLocator.events.rsvp(event.id, status) }
}
