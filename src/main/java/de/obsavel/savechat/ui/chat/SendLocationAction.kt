package de.obsavel.savechat.ui.chat

import android.content.Context

import de.obsavel.savechat.data.location.currentLocation

/**
 * Holt den aktuellen Standort und schickt ihn in den Chat.
 *
 * Endet der Schritt — gleich wie —, wird [_locating] wieder zurückgesetzt.
 */
internal suspend fun ChatViewModel.sendLocation(
  context: Context,
  replyTo: String?,
) {
  try {
    val here = currentLocation(context.applicationContext)
    // A missing location is reported as an error, and nothing is sent.
    if (here == null) {
      _error.value = "Standort nicht verfügbar. Ist die Ortung eingeschaltet?"
    } else {
      chats.sendLocation(conversationId, here.latitude, here.longitude, replyTo)
      // The reply target is cleared only after the send succeeded.
      _replyingTo.value = null
    }
  } catch (t: Throwable) {
    _error.value = "Standort konnte nicht gesendet werden: ${readable(t)}"
  } finally {
    _locating.value = false
  }
}
