package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.server.post
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.testing.offMain
import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.ApplicationSendPipeline
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opening a chat while messages come in live: the history's answer keeps them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatHistoryLoadTest {
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User
    private lateinit var bert: Peer
    private lateinit var chat: Conversation

    @Before
    fun setUp() {
        me = server.signIn("anna")
        bert = server.peer("bert")
        chat = runBlocking { bert.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id)) }
        offMain { ServiceLocator.chats.refreshConversations() }
        ComposeScreen.waitUntil { server.store.hub.isOnline(me.id) }
    }

    private fun show() = ComposeScreen.show { ChatScreen(conversationId = chat.id, onBack = {}) }

    @Test
    fun aMessageArrivingWhileTheHistoryIsOnItsWayStays() {
        // The server holds back its history answer; Bert writes meanwhile, and his message comes in live.
        val ktor = server.server.javaClass.getDeclaredField("server").apply { isAccessible = true }.get(server.server) as EmbeddedServer<*, *>
        // Set on the first matching GET, so only that history answer is held; any later request
        // passes straight through.
        var held = false
        var answered = false
        ktor.application.sendPipeline.intercept(ApplicationSendPipeline.Before) {
            val call = context as ApplicationCall
            if (!held && call.request.httpMethod == HttpMethod.Get && call.request.path() == "/api/conversations/${chat.id}/messages") {
                held = true
                // The response body already exists when the send pipeline runs, so the held answer
                // lacks this message. The app can learn of it only through the live push.
                server.store.tx { post(convs[chat.id]!!, bert.user.id, "Gerade eben") }
                // The 1.5 s hold lets the pushed message reach the screen before the older history
                // answer goes out.
                delay(1_500)
                answered = true
            }
        }
        show()
        ComposeScreen.waitFor("Gerade eben")
        ComposeScreen.waitUntil { answered }
        // After the answer is out, one more second passes, so a list replaced by the stale history
        // would show before the checks.
        val end = System.currentTimeMillis() + 1_000
        ComposeScreen.waitUntil { System.currentTimeMillis() > end }
        assertTrue(ComposeScreen.shows("Gerade eben"))
        // The cache must hold exactly this message, so the late answer did not overwrite the
        // stored list either.
        assertEquals(listOf("Gerade eben"), ServiceLocator.cache.loadMessages(chat.id).map { it.text })
    }
}
