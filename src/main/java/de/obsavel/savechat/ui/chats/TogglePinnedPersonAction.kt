package de.obsavel.savechat.ui.chats

import de.obsavel.savechat.core.ServiceLocator

// Schaltet das Anpinnen der Person in den Einstellungen um.
suspend fun togglePinnedPersonAction(uid: String) {
    // This is a suspend call, so it must run in a coroutine.
    ServiceLocator.prefs.togglePinnedPerson(uid)
}
