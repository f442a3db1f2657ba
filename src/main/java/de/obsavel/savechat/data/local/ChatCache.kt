package de.obsavel.savechat.data.local

import android.content.Context
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message
import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the chat list and the loaded histories on the device (JSON files under
 * filesDir/chat_cache), so the app shows them before the server answers. Blocking: call it off
 * the main thread. A missing or unreadable file reads as empty.
 */
class ChatCache(context: Context) {

    private val dir = File(context.filesDir, "chat_cache")
    private val json = Json { ignoreUnknownKeys = true }
    private val conversationListSerializer = ListSerializer(Conversation.serializer())
    private val messageListSerializer = ListSerializer(Message.serializer())

    @Synchronized
    fun loadConversations(): List<Conversation> = read(File(dir, "conversations.json"), conversationListSerializer)

    @Synchronized
    fun saveConversations(list: List<Conversation>) = write(File(dir, "conversations.json"), conversationListSerializer, list)

    @Synchronized
    fun loadMessages(conversationId: String): List<Message> = read(messagesFile(conversationId), messageListSerializer)

    @Synchronized
    fun saveMessages(conversationId: String, list: List<Message>) = write(messagesFile(conversationId), messageListSerializer, list)

    /** Replaces the message with the same id in its thread, or adds it in time order. */
    @Synchronized
    fun upsertMessage(message: Message) {
        val file = messagesFile(message.conversationId)
        val current = read(file, messageListSerializer)
        val next = if (current.any { it.id == message.id }) {
            current.map { if (it.id == message.id) message else it }
        } else {
            (current + message).sortedBy { it.sentAt }
        }
        write(file, messageListSerializer, next)
    }

    /** Forgets everything, e.g. at logout. */
    @Synchronized
    fun clear() {
        dir.deleteRecursively()
    }

    private fun messagesFile(conversationId: String) =
        File(dir, "messages/" + URLEncoder.encode(conversationId, "UTF-8") + ".json")

    private fun <T> read(file: File, serializer: KSerializer<List<T>>): List<T> =
        runCatching { json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())

    private fun <T> write(file: File, serializer: KSerializer<List<T>>, list: List<T>) {
        file.parentFile?.mkdirs()
        // Written aside and renamed, so a crash mid-write never leaves a half file behind.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, list))
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
