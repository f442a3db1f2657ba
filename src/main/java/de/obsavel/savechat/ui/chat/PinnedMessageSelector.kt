package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message

/** Ermittelt die im Chat angepinnte Nachricht — sofern sie noch existiert und nicht abgelaufen ist. */
internal fun pinnedMessage(
  conversation: Conversation?,
  now: Long,
): Message? {
  val pin = conversation?.pinnedMessage
  // A pin that was deleted or has expired at now counts as no pin.
  return if (pin == null || pin.deleted || pin.isExpired(now)) null else pin
}
