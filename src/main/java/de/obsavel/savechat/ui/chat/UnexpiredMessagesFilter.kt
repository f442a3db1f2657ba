package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

/** Lässt nur die Nachrichten zu, die zum Zeitpunkt [now] noch nicht abgelaufen sind. */
internal fun filterUnexpired(
  list: List<Message>,
  now: Long,
): List<Message> = list.filterNot { it.isExpired(now) }
