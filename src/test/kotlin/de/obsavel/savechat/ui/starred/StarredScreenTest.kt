/*
 * Seeds a conversation in which a peer sends two messages, then stars the first through the app's
 * chat repository. It checks that `StarredScreen` lists only that message with its sender, and
 * opens it by conversation and message id. It also checks that removing the star empties the list
 * and clears the server's record.
 */
package de.obsavel.savechat.ui.starred

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.SendMessageRequest
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starred messages: the list from the server, opening one, unstarring. */
@RunWith(RobolectricTestRunner::class)
class StarredScreenTest {
    @get:Rule val server = StandInServerRule()

    @Test
    fun listsOpensAndUnstars() {
        val me = server.signIn("anna")
        val bert = server.peer("bert")
        // The block returns the conversation and the starred message as a pair for the checks
        // below.
        val (chat, kept) = runBlocking {
            val c = bert.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id))
            val m = bert.post<SendMessageRequest, Message>("/api/conversations/${c.id}/messages", SendMessageRequest("Merk dir das"))
            bert.post<SendMessageRequest, Message>("/api/conversations/${c.id}/messages", SendMessageRequest("Anderes"))
            // Starred from the app's side, so the server records the signed-in user in the
            // message's `starredBy`.
            ServiceLocator.chats.star(m, true)
            c to m
        }
        var opened: Pair<String, String>? = null
        ComposeScreen.show { StarredScreen(onBack = {}, onOpenChat = { c, m -> opened = c to m }) }
        ComposeScreen.waitFor("Merk dir das")
        // The row's subtitle begins with the sender's name and a separator.
        assertTrue(ComposeScreen.texts().any { it.startsWith("Bert · ") })
        assertFalse(ComposeScreen.shows("Anderes"))

        ComposeScreen.click("Merk dir das")
        // `onOpenChat` receives the conversation id first and the message id second.
        assertEquals(chat.id to kept.id, opened)

        ComposeScreen.click("Markierung entfernen")
        ComposeScreen.waitFor("Noch nichts markiert.\nHalte eine Nachricht gedrückt und wähle „Markieren“.")
        // The first stored message is the one starred above; the wait passes once its `starredBy`
        // set is empty on the server.
        ComposeScreen.waitUntil { server.store.tx { convs[chat.id]!!.messages.first().starredBy.isEmpty() } }
    }
}
