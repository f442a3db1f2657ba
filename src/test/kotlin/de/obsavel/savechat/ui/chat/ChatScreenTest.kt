package de.obsavel.savechat.ui.chat

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.view.WindowManager
import io.ktor.http.HttpMethod
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.SendMessageRequest
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.server.post
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.testing.offMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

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
        // Bert creates the chat, so Anna is the other member.
        chat = open(bert)
        offMain { ServiceLocator.chats.refreshConversations() }
        ComposeScreen.waitUntil { server.store.hub.isOnline(me.id) }
    }

    private fun open(peer: Peer): Conversation =
        runBlocking { peer.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id)) }

    /**
     * Posts as the peer over REST, so the server treats it as that peer's message and pushes it to
     * Anna.
     */
    private fun say(text: String, c: Conversation = chat, peer: Peer = bert): Message = runBlocking {
        peer.post<SendMessageRequest, Message>("/api/conversations/${c.id}/messages", SendMessageRequest(text))
    }

    private fun show(c: Conversation = chat, messageId: String? = null) = ComposeScreen.show {
        ChatScreen(conversationId = c.id, scrollToMessageId = messageId, onBack = {})
    }

    /**
     * The server's view of a conversation's messages, in stored order.
     */
    private fun stored(c: Conversation = chat) = server.store.tx { convs[c.id]!!.messages.map { it.m } }

    /** The next frame of [type] that [peer] gets, polled while the screen keeps running. */
    private fun frame(peer: Peer, type: String): SocketFrame {
        var hit: SocketFrame? = null
        // Each poll drains the peer's frame channel until it is empty and keeps the first frame of
        // the wanted type. Frames of other types drained along the way are lost.
        ComposeScreen.waitUntil { hit = generateSequence { peer.frames.tryReceive().getOrNull() }.firstOrNull { it.type == type }; hit != null }
        return hit!!
    }

    /** Taps the bubble showing [text] and picks [entry] from its menu. */
    private fun menu(text: String, entry: String) {
        ComposeScreen.click(text)
        ComposeScreen.click(entry)
    }

    @Test
    fun openReadsHistoryShowsTypingAndSendsText() {
        val hello = say("Hallo Anna")
        show()
        ComposeScreen.waitFor("Hallo Anna")
        // Merely showing the chat marks Bert's message as read by Anna on the server.
        ComposeScreen.waitUntil { server.store.tx { me.id in convs[chat.id]!!.messages.single { it.m.id == hello.id }.readBy } }

        runBlocking { bert.connect() }
        ComposeScreen.waitUntil { ServiceLocator.socket.connected.value }
        // Bert's typing frame reaches Anna through the server, and the header shows "schreibt …".
        runBlocking { bert.send(SocketFrame(type = "typing", conversationId = chat.id, typing = true)) }
        ComposeScreen.waitFor("schreibt …")

        ComposeScreen.type("Nachricht", "Hallo Bert")
        ComposeScreen.click("Senden")
        // Both messages are in the server store, Anna's after Bert's.
        ComposeScreen.waitUntil { stored().size == 2 }
        assertEquals(listOf("Hallo Anna", "Hallo Bert"), stored().map { it.text })
        ComposeScreen.waitFor("Hallo Bert")
    }

    @Test
    fun draftStaysAndOpeningAtAMessageJumpsThere() {
        show()
        ComposeScreen.type("Nachricht", "Noch nicht fertig")
        // Idle turns let the typed draft settle before a second screen for the same chat is shown.
        ComposeScreen.idle(60)
        val again = show()
        ComposeScreen.waitUntil { "Noch nicht fertig" in ComposeScreen.texts() }
        again.finish()

        // 80 messages are more than one screen holds. Opening at "Zeile 2" must leave the newest,
        // "Zeile 79", out of view.
        server.store.tx { repeat(80) { post(convs[chat.id]!!, bert.user.id, "Zeile $it") } }
        val target = stored()[2]
        show(messageId = target.id)
        ComposeScreen.waitFor("Zeile 2")
        assertFalse(ComposeScreen.shows("Zeile 79"))
    }

    @Test
    fun anEmptyTextIsNotSentAndAFailedSendIsShown() {
        show()
        ComposeScreen.type("Nachricht", "   ")
        // Whitespace alone hides the send button. The microphone button takes its place, and
        // tapping it stores nothing.
        assertFalse(ComposeScreen.shows("Senden"))
        ComposeScreen.click("Sprachnachricht aufnehmen")
        ComposeScreen.idle(20)
        assertTrue(stored().isEmpty())

        // Without the socket the text goes over REST, and Bert has blocked Anna meanwhile.
        ServiceLocator.socket.disconnect()
        // Bert's block makes the server refuse Anna's REST send.
        server.store.tx { account(bert.user.id)!!.blocked += me.id }
        // The field is found by its current content, the three spaces typed before.
        ComposeScreen.type("   ", "Hallo?")
        ComposeScreen.click("Senden")
        ComposeScreen.waitFor("Nachricht konnte nicht gesendet werden.")
        assertTrue(stored().isEmpty())
    }

    @Test
    fun replyMentionInfoEditAndDeleteInAGroup() {
        val cara = server.peer("cara")
        val group = runBlocking {
            // Anna creates the group with Bert and Cara through the app's API.
            ServiceLocator.api.createGroup("Team", listOf(bert.user.id, cara.user.id))
        }
        offMain { ServiceLocator.chats.refreshConversations() }
        val question = say("Wer kommt mit?", group)
        show(group)
        menu("Wer kommt mit?", "Antworten")
        ComposeScreen.waitFor("Antwort an Bert")
        ComposeScreen.type("Nachricht", "Ich und @ca")
        ComposeScreen.click("Cara (@cara)")
        // Choosing Cara's suggestion completes "@ca" to "@cara" with a trailing space. The stored
        // text is trimmed, and mentions hold Cara's id.
        assertTrue(ComposeScreen.shows("Ich und @cara "))
        ComposeScreen.click("Senden")
        ComposeScreen.waitUntil { stored(group).any { it.senderId == me.id && it.kind == "text" } }
        val mine = stored(group).last()
        assertEquals("Ich und @cara", mine.text)
        assertEquals(question.id, mine.replyToId)
        assertEquals(listOf(cara.user.id), mine.mentions)

        // In the bubble the mention is shown with the display name, "@Cara".
        ComposeScreen.waitFor("Ich und @Cara")
        menu("Ich und @Cara", "Gelesen von …")
        // Neither member has read Anna's message yet, and the dialog lists Cara among them.
        ComposeScreen.waitFor("Noch nicht gelesen")
        assertTrue(ComposeScreen.shows("Cara"))
        ComposeScreen.click("OK")

        menu("Ich und @Cara", "Bearbeiten")
        ComposeScreen.waitFor("Nachricht bearbeiten")
        ComposeScreen.type("Ich und @cara", "Ich und @cara, 18 Uhr")
        ComposeScreen.click("Änderung speichern")
        ComposeScreen.waitUntil { stored(group).last().text == "Ich und @cara, 18 Uhr" }
        // The edited bubble shows the "bearbeitet · " marker.
        ComposeScreen.waitFor("bearbeitet · ")

        menu("Ich und @Cara, 18 Uhr", "Löschen")
        ComposeScreen.click("Für alle löschen")
        // "Für alle löschen" marks the message deleted on the server.
        ComposeScreen.waitUntil { stored(group).last().deleted }
        ComposeScreen.waitFor("Diese Nachricht wurde gelöscht")
        menu("Wer kommt mit?", "Löschen")
        ComposeScreen.click("Für mich löschen")
        // Only the quote in the deleted answer is left.
        ComposeScreen.waitUntil { ComposeScreen.texts().count { it == "Wer kommt mit?" } == 1 }
        // "Für mich löschen" keeps the message on the server and only adds Anna to its hiddenFor
        // set.
        assertTrue(server.store.tx { me.id in convs[group.id]!!.messages.single { it.m.id == question.id }.hiddenFor })
    }

    @Test
    fun reactStarCopyRemindForwardAndPin() {
        val cinema = say("Kino um acht")
        val cara = server.peer("cara")
        open(cara)
        offMain { ServiceLocator.chats.refreshConversations() }
        show()
        ComposeScreen.waitFor("Kino um acht")
        // Re-reads the cinema message from the server on every call.
        fun storedCinema() = stored().single { it.id == cinema.id }

        menu("Kino um acht", "👍")
        ComposeScreen.waitUntil { storedCinema().reactions.any { it.userId == me.id && it.emoji == "👍" } }

        menu("Kino um acht", "Markieren")
        ComposeScreen.waitUntil { server.store.tx { me.id in convs[chat.id]!!.messages.single { it.m.id == cinema.id }.starredBy } }
        ComposeScreen.waitFor("Markiert")

        menu("Kino um acht", "Kopieren")
        // Copying puts the bubble's text on the system clipboard.
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java).primaryClip
        assertEquals("Kino um acht", clip?.getItemAt(0)?.text.toString())

        menu("Kino um acht", "Erinnern")
        ComposeScreen.click("In 1 Stunde")
        ComposeScreen.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Erinnerung: ") == true }

        menu("Kino um acht", "Weiterleiten")
        ComposeScreen.click("Cara")
        // The forwarded copy lands in some conversation that includes Cara, flagged as forwarded
        // and carrying the same text.
        ComposeScreen.waitUntil { server.store.tx { convs.values.any { c -> cara.user.id in c.members && c.messages.any { it.m.forwarded && it.m.text == "Kino um acht" } } } }

        menu("Kino um acht", "Anpinnen")
        ComposeScreen.waitFor("Angepinnt")
        assertEquals(cinema.id, server.store.tx { convs[chat.id]!!.pinnedMessageId })
        // "Lösen" unpins the message, and the server's pinnedMessageId returns to null.
        ComposeScreen.click("Lösen")
        ComposeScreen.waitUntil { !ComposeScreen.shows("Angepinnt") }
        assertNull(server.store.tx { convs[chat.id]!!.pinnedMessageId })
    }

    @Test
    fun searchFindsHitsAndStepsThroughThem() {
        say("Pizza am Freitag")
        say("Sonst nichts")
        say("Pizza oder Pasta?")
        show()
        ComposeScreen.waitFor("Pizza oder Pasta?")
        ComposeScreen.click("Im Chat suchen")
        ComposeScreen.type("Im Chat suchen …", "pizza")
        // Two messages match "pizza" despite the capital letter. The counter starts at 1/2, and
        // "Älterer Treffer" moves to 2/2.
        ComposeScreen.waitFor("1/2")
        ComposeScreen.click("Älterer Treffer")
        ComposeScreen.waitFor("2/2")
        ComposeScreen.click("Trefferliste")
        // The hit list shows "Pizza am Freitag" beside its bubble, so the text appears twice.
        ComposeScreen.waitUntil { ComposeScreen.texts().count { it == "Pizza am Freitag" } == 2 }
        ComposeScreen.click("Suche schließen")
        assertFalse(ComposeScreen.shows("2/2"))
    }

    @Test
    fun aLinkShowsItsPreviewAndOpens() {
        // A local page stands for the web site; the stand-in server reads its title and description.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/fest") { ex ->
                val html = """<html><head><meta property="og:title" content="Grillfest am See">
                    <meta name="description" content="Samstag ab 15 Uhr"></head></html>""".toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html")
                ex.sendResponseHeaders(200, html.size.toLong())
                ex.responseBody.use { it.write(html) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${page.address.port}/fest"
            say("Kommst du? $url")
            show()
            ComposeScreen.waitFor("Grillfest am See")
            assertTrue(ComposeScreen.shows("Samstag ab 15 Uhr"))
            ComposeScreen.click("Grillfest am See")
            val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        } finally {
            // Stops the page server at once, even when an assertion failed.
            page.stop(0)
        }
    }

    @Test
    fun theHeaderStartsAVideoCall() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        runBlocking { bert.connect() }
        show()
        ComposeScreen.click("Videoanruf")
        // Anna's video call reaches Bert's socket as a call_offer with her id and video set.
        val offer = frame(bert, "call_offer")
        assertEquals(me.id, offer.userId)
        assertEquals(true, offer.video)
        // Ends the call this test started.
        ServiceLocator.calls.hangUp()
    }

    @Test
    fun theHeaderStartsAGroupCall() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        runBlocking { bert.connect() }
        val group = runBlocking { ServiceLocator.api.createGroup("Team", listOf(bert.user.id)) }
        offMain { ServiceLocator.chats.refreshConversations() }
        show(group)
        ComposeScreen.waitFor("Team")
        ComposeScreen.click("Anrufen")
        // A group call rings Bert with a gcall_ring for the group, with audio only.
        val ring = frame(bert, "gcall_ring")
        assertEquals(group.id, ring.conversationId)
        assertEquals(false, ring.video)
        ServiceLocator.groupCalls.leave()
    }
    @Test
    fun blockedScreenshotsMakeTheWindowSecure() {
        val activity = show()
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertFalse(secure())
        // Bert blocks screenshots, and the app reloads its chats, as the chat list does.
        fun block(on: Boolean) {
            // Bert sets the flag by a raw PUT with a JSON body. The app sees it only after the
            // conversations are reloaded.
            runBlocking { bert.call(HttpMethod.Put, "/api/conversations/${chat.id}/screenshots", """{"blocked":$on}""") }
            offMain { ServiceLocator.chats.refreshConversations() }
        }
        block(true)
        ComposeScreen.waitUntil { secure() }
        block(false)
        ComposeScreen.waitUntil { !secure() }
    }

    @Test
    fun theChatOpensFromTheCacheWhileTheServerCannotBeReached() {
        val earlier = say("Bis morgen")
        // Stored on this phone when the chat was last loaded.
        offMain { ServiceLocator.cache.saveMessages(chat.id, listOf(earlier)) }
        // With the server stopped, loading fails. The screen shows the error together with the
        // cached message.
        server.server.stop()
        show()
        ComposeScreen.waitFor("Nachrichten konnten nicht geladen werden.")
        assertTrue(ComposeScreen.shows("Bis morgen"))
    }
}
