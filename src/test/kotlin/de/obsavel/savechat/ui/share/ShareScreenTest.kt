/*
 * Shows `ShareScreen` with `SharedContent` made of text plus file URIs, then checks what reached
 * the picked conversation in the server's store. Peers create conversations over the HTTP API, and
 * the app's chat list is refreshed so the screen has them to offer. `onSent` receives the picked
 * conversation's id, which the tests compare with the server's id. The tests cover files sent with
 * a caption, and text sent alone into a chat found through the search field.
 */
package de.obsavel.savechat.ui.share

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Content shared into the app (SEND / SEND_MULTIPLE) goes into the chat picked on ShareScreen. */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    @get:Rule val server = StandInServerRule()

    /**
     * Creates the conversation from the peer's side with the signed-in user as the other member,
     * returning the server's `Conversation`.
     */
    private fun chatWith(me: User, peer: Peer): Conversation =
        runBlocking { peer.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id)) }

    /**
     * Writes a cache file of the given size filled with counting bytes and returns its file URI;
     * the distinct sizes let the test tell the files apart on the server.
     */
    private fun file(name: String, bytes: Int): Uri = Uri.fromFile(
        File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) },
    )

    @Test
    fun filesWithCaptionAndTextGoIntoThePickedChat() {
        val me = server.signIn("anna")
        val bert = chatWith(me, server.peer("bert"))
        val cara = chatWith(me, server.peer("cara"))
        runBlocking {
            ServiceLocator.chats.refreshConversations()
            // The chat is archived after the refresh, so the app knows it but must leave it out of
            // the chats it offers.
            ServiceLocator.chats.setFlag(cara.id, "archived", true)
        }
        // Registered so a MIME type can be found for the ".jpg" files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        var sent: String? = null
        ComposeScreen.show { ShareScreen(SharedContent("Schau mal", listOf(file("a.jpg", 10), file("b.jpg", 20))), onBack = {}, onSent = { sent = it }) }
        // The screen shows the number of shared files before a chat is picked.
        ComposeScreen.waitFor("2 Dateien")
        ComposeScreen.waitFor("Bert")
        assertFalse("archived chats are not offered", ComposeScreen.shows("Cara"))

        ComposeScreen.click("Bert")
        ComposeScreen.waitUntil { sent != null }
        assertEquals(bert.id, sent)
        val files = server.store.tx { convs[bert.id]!!.messages.map { it.m } }
        // The caption goes with the first file only; the second file's message has empty text, and
        // the order is kept.
        assertEquals(listOf("a.jpg" to "Schau mal", "b.jpg" to ""), files.map { it.mediaName to it.text })
        // The sizes on the server match the 10 and 20 bytes written.
        assertEquals(listOf(10L, 20L), files.map { it.mediaSize })

    }

    @Test
    fun textAloneGoesIntoTheChatFoundBySearch() {
        val me = server.signIn("anna")
        val bert = chatWith(me, server.peer("bert"))
        chatWith(me, server.peer("cara"))
        runBlocking { ServiceLocator.chats.refreshConversations() }
        var sent: String? = null
        ComposeScreen.show { ShareScreen(SharedContent("Nur Text", emptyList()), onBack = {}, onSent = { sent = it }) }
        // Waiting for the second chat first proves the unfiltered list shows both before the
        // search narrows it.
        ComposeScreen.waitFor("Cara")
        ComposeScreen.type("Chat suchen", "ber")
        // The query "ber" matches only the first peer's chat, so the other one drops out.
        ComposeScreen.waitUntil { !ComposeScreen.shows("Cara") }
        ComposeScreen.click("Bert")
        ComposeScreen.waitUntil { sent != null }
        // The message goes out over the socket after the screen is done.
        ComposeScreen.waitUntil { server.store.tx { convs[bert.id]!!.messages.isNotEmpty() } }
        assertEquals(listOf("Nur Text"), server.store.tx { convs[bert.id]!!.messages.map { it.m.text } })
    }
}
