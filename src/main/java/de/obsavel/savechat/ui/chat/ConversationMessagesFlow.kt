package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Nur die Nachrichten dieses Chats aus der gemeinsamen Nachrichten-Ablage. */
internal fun ChatViewModel.conversationMessages(
  source: Flow<Map<String, List<Message>>>,
): Flow<List<Message>> = source.map { it[conversationId].orEmpty() }
