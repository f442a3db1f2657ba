package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.SendMessageRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The open chat (ChatScreen with ChatViewModel and ChatRepository) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatScreenTest {
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User
    private lateinit var bert: Peer
    private lateinit var chat: Conversation

    @Before
    fun setUp() {
        me = server.signIn("anna")
        bert = server.peer("bert")
        chat = runBlocking { bert.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id)) }
    }

    private fun say(text: String): Message = runBlocking {
        bert.post<SendMessageRequest, Message>("/api/conversations/${chat.id}/messages", SendMessageRequest(text))
    }

    private fun show(messageId: String? = null) = ComposeScreen.show {
        ChatScreen(conversationId = chat.id, scrollToMessageId = messageId, onBack = {})
    }

    private fun texts() = server.store.tx { convs[chat.id]!!.messages.map { it.m.text } }

    @Test
    fun openShowsHistoryAndSendsText() {
        say("Hallo Anna")
        show()
        ComposeScreen.waitFor("Hallo Anna")
        ComposeScreen.type("Nachricht", "Hallo Bert")
        ComposeScreen.click("Senden")
        ComposeScreen.waitFor("Hallo Bert")
        ComposeScreen.waitUntil { texts().size == 2 }
        assertEquals(listOf("Hallo Anna", "Hallo Bert"), texts())
    }
}
