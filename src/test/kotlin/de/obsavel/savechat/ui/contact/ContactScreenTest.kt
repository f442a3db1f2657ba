/*
 * Checks the contact profile screen against the test server. It covers profile details and
 * statistics, the load error for an unknown id, calling, the screenshot lock, blocking, unblocking
 * and reporting. In setup, anna and bert become friends directly in the store, and bert opens the
 * 1:1 conversation the profile links to. Bert edits his own profile through raw HTTP calls, while
 * badges and the cover image are written inside a store transaction. ContactScreen's callbacks
 * append tagged strings to opened, and the effect of each tap is confirmed by reading the store.
 */
package de.obsavel.savechat.ui.contact

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import coil.Coil
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.SendMessageRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.server.BadgeRec
import de.obsavel.savechat.server.storeMedia
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.components.formatBirthday
import io.ktor.http.HttpMethod
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The contact profile (ContactScreen, ContactViewModel) against the stand-in server; Bert acts as [Peer]. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class ContactScreenTest {
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User
    private lateinit var bert: Peer
    private lateinit var chat: Conversation
    private val opened = mutableListOf<String>()

    @Before
    fun friends() {
        me = server.signIn("anna")
        bert = server.peer("bert")
        server.store.tx { makeFriends(me.id, bert.user.id) }
        chat = runBlocking { bert.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id)) }
    }

    /**
     * userId defaults to bert, and passing another id opens a profile the server does not know.
     */
    private fun show(userId: String = bert.user.id) = ComposeScreen.show {
        ContactScreen(
            friendUserId = userId, onBack = { opened += "back" }, onOpenChat = { opened += "chat:$it" },
            onOpenOverview = { id, title -> opened += "overview:$id:$title" },
        )
    }

    @Test
    fun profileShowsCoverStatusBirthdayBadgesSongAndStatsAndOpensTheChat() {
        runBlocking {
            // Raw JSON bodies set bert's status, birthday and song link. The screen is later
            // expected to show the track id taken from that link.
            bert.call(HttpMethod.Patch, "/api/me", """{"status":"Bin am See","birthday":"1990-05-17"}""")
            bert.call(HttpMethod.Put, "/api/me/song", """{"url":"https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC"}""")
            // Two messages from bert, so the message count in the profile statistics reads 2.
            repeat(2) { bert.post<SendMessageRequest, Message>("/api/conversations/${chat.id}/messages", SendMessageRequest("Hallo $it")) }
        }
        val cover = server.store.tx {
            // The badge is registered and awarded to bert in the same transaction, so his profile
            // lists it by its name.
            badges += BadgeRec("early", "Frühstarter", code = "START")
            accounts.getValue(bert.user.id).badges["early"] = 1L
            // An 8×8 PNG is stored as bert's media, and its id becomes his coverUrl. The block
            // returns that id for the image cache check.
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
            storeMedia(bert.user.id, "cover.png", "image/png", png.toByteArray()).id
                .also { accounts.getValue(bert.user.id).user = accounts.getValue(bert.user.id).user.copy(coverUrl = it) }
        }
        val activity = show()
        ComposeScreen.waitFor("Bin am See")
        // The cover is fetched from the server into the image loader.
        ComposeScreen.waitUntil { Coil.imageLoader(activity).memoryCache!!.keys.any { "/api/media/$cover" in it.key } }
        // Each expected text is also the assertion's message, so a failure names the text that was
        // missing.
        listOf("Bert", "@bert", formatBirthday("1990-05-17"), "Frühstarter", "4uLU6hMCjMI75M1A2tKUQC", "0 Tage", "befreundet")
            .forEach { assertTrue(it, ComposeScreen.shows(it)) }
        val messages = ComposeScreen.texts().indexOf("Nachrichten")
        // Each statistic shows its value right before its label, so the text before "Nachrichten"
        // is the count: 2, from the two messages.
        assertEquals("2", ComposeScreen.texts()[messages - 1])

        // The expected order is the chat, then the overview titled with the contact's name, then
        // back.
        ComposeScreen.click("Nachricht")
        ComposeScreen.click("Medien, Dateien & Links")
        ComposeScreen.click("Zurück")
        assertEquals(listOf("chat:${chat.id}", "overview:${chat.id}:Bert", "back"), opened)
    }

    @Test
    fun anUnknownContactShowsTheLoadError() {
        // No account has the id "niemand", so loading fails and the error text appears.
        show("niemand")
        ComposeScreen.waitFor("Infos konnten nicht geladen werden.")
    }

    @Test
    fun callScreenshotLockBlockAndReport() {
        // Bert needs a live socket to receive the call offer.
        runBlocking { bert.connect() }
        show()
        ComposeScreen.waitFor("Kontakt blockieren")
        ComposeScreen.waitUntil { ServiceLocator.socket.connected.value }
        // The call manager goes to Outgoing for bert, and his socket receives a call_offer whose
        // video flag is false. hangUp ends the call before the rest of the test.
        ComposeScreen.click("Anrufen")
        assertEquals(bert.user.id, (ServiceLocator.calls.state.value as CallState.Outgoing).peerId)
        assertEquals(false, runBlocking { bert.await("call_offer") }.video)
        ServiceLocator.calls.hangUp()

        // The 1:1 chat's screenshot lock holds for both; the switch follows the server's answer.
        val lock = ComposeScreen.nodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // The lock is the only toggleable node on screen, and its click is invoked through
        // semantics. The store then has to show the conversation's screenshotsBlocked flag set.
        lock.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
        ComposeScreen.waitUntil {
            ComposeScreen.nodes().any { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
        }
        assertTrue(server.store.tx { convs.getValue(chat.id).screenshotsBlocked })

        ComposeScreen.click("Kontakt blockieren")
        ComposeScreen.clickLast("Blockieren")
        ComposeScreen.waitFor("Kontakt blockiert.")
        assertTrue(server.store.tx { bert.user.id in accounts.getValue(me.id).blocked })
        ComposeScreen.click("Blockierung aufheben")
        ComposeScreen.clickLast("Aufheben")
        ComposeScreen.waitFor("Blockierung aufgehoben.")
        assertTrue(server.store.tx { accounts.getValue(me.id).blocked.isEmpty() })

        ComposeScreen.click("Melden")
        ComposeScreen.click("Spam oder Werbung")
        ComposeScreen.type("Was ist passiert? (freiwillig)", "Werbung im Chat")
        // "Melden" labels both the button that opens the dialog and the dialog's submit button, so
        // clickLast is used to submit.
        ComposeScreen.clickLast("Melden")
        ComposeScreen.waitFor("Danke – die Meldung ist eingegangen.")
        // Exactly one report must exist, with its target, the chosen reason and the optional note
        // matching what was entered.
        val report = server.store.tx { reports.single() }
        assertEquals(listOf(bert.user.id, "Spam oder Werbung", "Werbung im Chat"), listOf(report.targetId, report.reason, report.note))
    }
}
