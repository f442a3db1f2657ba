package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Nur den einen Chat dieses Screens aus der Gesamtliste aller Gespräche. */
internal fun ChatViewModel.findConversation(source: Flow<List<Conversation>>): Flow<Conversation?> =
  source.map { all -> all.find { it.id == conversationId } }
