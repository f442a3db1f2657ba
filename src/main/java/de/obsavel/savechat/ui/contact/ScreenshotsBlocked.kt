package de.obsavel.savechat.ui.contact

import de.obsavel.savechat.core.ServiceLocator

/**
 * Setzt den Screenshot-Blocker serverseitig. Bei Erfolg wird die zurueckgegebene
 * Conversation lokal uebernommen; Fehler werden ignoriert.
 */
internal suspend fun setScreenshotsBlocked(convId: String, on: Boolean) {
  // Any failure leaves local state untouched; only the conversation the server returns is stored.
  runCatching { ServiceLocator.api.setScreenshotsBlocked(convId, on) }
      .onSuccess { updated -> ServiceLocator.chats.upsertConversation(updated) }
}
