/*
 * Searches messages across all of anna's chats. Bert and Cara each open a direct conversation with
 * her and post texts. anna also uploads a file into Bert's chat. Then the test types a query,
 * switches the kind filter, and taps a hit to check which conversation and message ids the screen
 * hands to onOpenChat.
 */
package de.obsavel.savechat.ui.search

import de.obsavel.savechat.core.ServiceLocator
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
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search over the messages of all chats, with a kind filter; a hit opens its chat. */
@RunWith(RobolectricTestRunner::class)
class MessageSearchScreenTest {
    @get:Rule val server = StandInServerRule()

    /**
     * The peer opens a direct conversation with me and sends each text in order. It returns the
     * conversation and the sent messages in the same order.
     */
    private fun write(me: User, peer: Peer, vararg texts: String): Pair<Conversation, List<Message>> = runBlocking {
        val c = peer.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id))
        c to texts.map { peer.post<SendMessageRequest, Message>("/api/conversations/${c.id}/messages", SendMessageRequest(it)) }
    }

    @Test
    fun findsInAllChatsFiltersAndOpensTheHit() {
        val me = server.signIn("anna")
        val (bert, _) = write(me, server.peer("bert"), "Grillen am Samstag", "Bis morgen")
        val (cara, caraSaid) = write(me, server.peer("cara"), "Kino am Samstag?")
        val plan = "Samstag-Plan".toByteArray()
        // anna uploads a small PDF into Bert's conversation. The size is passed along with a
        // function that opens the content as a stream.
        runBlocking { ServiceLocator.api.sendChatMedia(bert.id, "samstag-plan.pdf", "application/pdf", plan.size.toLong()) { plan.inputStream() } }

        var opened: Pair<String, String>? = null
        ComposeScreen.show { MessageSearchScreen(onBack = {}, onOpenChat = { c, m -> opened = c to m }) }
        // The lower-case query finds "Samstag" in texts and "samstag" in the file name, so
        // matching ignores case.
        ComposeScreen.type("Suchbegriff", "samstag")
        ComposeScreen.waitFor("Kino am Samstag?")
        ComposeScreen.waitFor("Grillen am Samstag")
        // anna's own file hit is shown with the "Du: " prefix in front of the file name.
        ComposeScreen.waitFor("Du: samstag-plan.pdf")
        // "Bis morgen" is in Bert's chat but doesn't contain the query, so it must not be listed.
        assertFalse(ComposeScreen.shows("Bis morgen"))

        ComposeScreen.click("Dateien")
        // The files filter drops text hits. The PDF hit must still be there at once.
        ComposeScreen.waitUntil { !ComposeScreen.shows("Kino am Samstag?") }
        ComposeScreen.node("Du: samstag-plan.pdf")
        ComposeScreen.click("Alle")
        ComposeScreen.waitFor("Kino am Samstag?")
        ComposeScreen.click("Kino am Samstag?")
        // The callback gets Cara's conversation id and the id of her one message.
        assertEquals(cara.id to caraSaid.single().id, opened)
    }
}
