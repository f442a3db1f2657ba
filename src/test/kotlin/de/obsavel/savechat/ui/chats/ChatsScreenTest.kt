/*
 * Tests the chat list screen, with its real view model and repositories, against the test server:
 * unread badges, online and typing indicators, search, navigation, pinning, muting, archiving, the
 * friend strip and the points card. Anna is always the signed-in user. Peers such as bert and cara
 * act through HTTP or their own sockets, and the list must follow those changes without a reload.
 * The navigation lambdas passed to ChatsScreen append tagged strings to opened, so the test sees
 * which destinations were requested and in what order. Actions taken in the list are confirmed by
 * reading the server store or the app's preferences.
 */
package de.obsavel.savechat.ui.chats

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.PointsSummary
import de.obsavel.savechat.data.model.PointsTest
import de.obsavel.savechat.data.model.SendMessageRequest
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.StoryTextRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.server.setPoints
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat list (tab „Chats") with its view model and repositories against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatsScreenTest {
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User
    /**
     * Navigation requests are recorded as "kind" or "kind:id" strings in call order.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun signIn() {
        me = server.signIn("anna")
    }

    private fun show() = ComposeScreen.show {
        ChatsScreen(
            onOpenChat = { opened += "chat:$it" }, onOpenContacts = { opened += "contacts" },
            onOpenContact = { opened += "contact:$it" }, onOpenSearch = { opened += "search" },
            onNewGroup = { opened += "group" },
        )
    }

    /** [peer] opens a chat with the app's user and writes [text] into it. */
    private fun write(peer: Peer, text: String): Conversation = runBlocking {
        // The peer creates a conversation that includes anna, then posts text as its first
        // message, so anna's list shows the chat with one unread message.
        val c = peer.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id))
        peer.post<SendMessageRequest, Message>("/api/conversations/${c.id}/messages", SendMessageRequest(text))
        c
    }

    @Test
    fun listShowsUnreadTypingOnlineAndFilters() {
        val bert = server.peer("bert")
        // Connecting bert's socket makes him show as online and lets him send a typing frame
        // later.
        runBlocking { bert.connect() }
        val chat = write(bert, "Hallo Anna")
        val cinema = write(server.peer("cara"), "Kino heute?")
        show()
        ComposeScreen.waitFor("Hallo Anna")
        // One unread message gives the badge "1". If the assertion fails, its message prints
        // Bert's semantics config.
        assertTrue(ComposeScreen.node("Bert").config.toString(), "1" in ComposeScreen.texts())
        assertTrue("Bert is online", ComposeScreen.shows("Online"))
        // The test waits for anna's socket before bert sends the typing frame, since the frame
        // reaches the app only over that socket.
        ComposeScreen.waitUntil { ServiceLocator.socket.connected.value }

        runBlocking { bert.send(SocketFrame(type = "typing", conversationId = chat.id, typing = true)) }
        ComposeScreen.waitFor("schreibt …")
        runBlocking { bert.post<SendMessageRequest, Message>("/api/conversations/${chat.id}/messages", SendMessageRequest("Bist du da?")) }
        ComposeScreen.waitFor("Bist du da?")
        // A second unread message from bert raises the badge from 1 to 2.
        assertTrue("2" in ComposeScreen.texts())

        // The lower-case query "kino" must still match "Kino heute?". Bert's chat leaves the list
        // because its last message does not match.
        ComposeScreen.type("Chats durchsuchen", "kino")
        ComposeScreen.waitUntil { !ComposeScreen.shows("Bist du da?") }
        assertTrue(ComposeScreen.shows("Kino heute?"))

        // Each of the four taps calls one navigation lambda. The expected list checks their order
        // and that the opened chat is cara's conversation.
        ComposeScreen.click("Kino heute?")
        ComposeScreen.click("Nachrichten suchen")
        ComposeScreen.click("Neue Gruppe")
        ComposeScreen.click("Kontakte")
        assertEquals(listOf("chat:${cinema.id}", "search", "group", "contacts"), opened)
    }

    @Test
    fun pinMuteAndArchiveGoToTheServer() {
        val bert = server.peer("bert")
        val chat = write(bert, "Hallo Anna")
        show()
        ComposeScreen.waitFor("Hallo Anna")
        // Reads anna's own member flags from the server, so the assertions check what the server
        // stored rather than the labels on screen.
        fun flags() = server.store.tx { convs[chat.id]!!.members[me.id]!!.let { Triple(it.pinned, it.muted, it.archived) } }

        ComposeScreen.longClick("Hallo Anna")
        ComposeScreen.click("Anheften")
        ComposeScreen.waitFor("Angeheftet")
        ComposeScreen.longClick("Hallo Anna")
        ComposeScreen.click("Stummschalten")
        ComposeScreen.waitFor("Stumm")
        assertEquals(Triple(true, true, false), flags())

        ComposeScreen.longClick("Hallo Anna")
        ComposeScreen.click("Archivieren")
        // Archiving moves the chat out of the main list and behind the "Archiviert (1)" entry.
        // Restoring it empties the archive but must leave pin and mute unchanged, so the triple
        // stays the same.
        ComposeScreen.waitFor("Archiviert (1)")
        assertFalse(ComposeScreen.shows("Hallo Anna"))
        ComposeScreen.click("Archiviert (1)")
        ComposeScreen.waitFor("Hallo Anna")
        ComposeScreen.longClick("Hallo Anna")
        ComposeScreen.click("Aus dem Archiv holen")
        ComposeScreen.waitFor("Archiv ist leer")
        assertEquals(Triple(true, true, false), flags())
    }

    @Test
    fun friendStripOpensStoriesAndChatsAndPinsPeople() {
        val bert = server.peer("bert")
        val cara = server.peer("cara")
        // Friendships are written directly into the store, so both peers appear in the friend
        // strip without going through a request flow.
        server.store.tx { makeFriends(me.id, bert.user.id); makeFriends(me.id, cara.user.id) }
        runBlocking { bert.post<StoryTextRequest, JsonObject>("/api/stories/text", StoryTextRequest("Sonne am See", "#ef4444")) }
        // The stories repository is refreshed before showing, so bert's story is already loaded
        // when the strip renders.
        ServiceLocator.stories.refresh()
        show()
        ComposeScreen.waitFor("Cara")
        // Before any pin, Bert is listed ahead of Cara.
        assertTrue(ComposeScreen.texts().indexOf("Bert") < ComposeScreen.texts().indexOf("Cara"))

        // Pinning Cara moves her ahead of Bert. The pin is kept in the app's preferences as the
        // pinnedPeople set, not on the server.
        ComposeScreen.longClick("Cara")
        ComposeScreen.click("Pin")
        ComposeScreen.waitUntil { ComposeScreen.texts().indexOf("Cara") < ComposeScreen.texts().indexOf("Bert") }
        assertEquals(setOf(cara.user.id), runBlocking { ServiceLocator.prefs.pinnedPeople.first() })

        // No conversation exists before this tap, so the single conversation in the store
        // afterwards is the one the tap created and opened.
        ComposeScreen.click("Cara")
        ComposeScreen.waitUntil { opened.isNotEmpty() }
        val conv = server.store.tx { convs.values.single() }
        assertEquals(listOf("chat:${conv.id}"), opened)

        // Bert has a story, so tapping him shows its text.
        ComposeScreen.click("Bert")
        ComposeScreen.waitFor("Sonne am See")
    }

    @Test
    fun pointsCardFollowsPointsFrames() {
        show()
        // The list must show empty and the socket must be connected first. The points card has to
        // stay hidden until the server has a summary.
        ComposeScreen.waitFor("Noch keine Chats")
        ComposeScreen.waitUntil { ServiceLocator.socket.connected.value }
        assertFalse(ComposeScreen.shows("Punkte"))

        // Only the server's record changes here. The card then appears on screen without the app
        // asking, which shows the update arrives over the socket.
        server.store.setPoints(
            me.id,
            PointsSummary(
                enabled = true, total = 8.0,
                tests = listOf(PointsTest("avatar", "Profilbild", 5.0, done = true), PointsTest("story", "Erste Story", 3.0, done = false)),
            ),
        )
        ComposeScreen.waitFor("Punkte")
        val texts = ComposeScreen.texts()
        // Open tasks are listed before done ones: "○ Erste Story" must have an index from 0 up to,
        // but not including, that of "✓ Profilbild". An indexOf of -1 for a missing text fails the
        // range.
        assertTrue(texts.toString(), texts.indexOf("○ Erste Story") in 0 until texts.indexOf("✓ Profilbild"))
        // The total of 8.0 is shown as "8".
        assertTrue("8" in texts)
    }
}
