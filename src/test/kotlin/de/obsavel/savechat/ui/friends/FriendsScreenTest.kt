/*
 * Drives the contacts tab through its UI. Each test signs in as anna, sets up peers or
 * friendships, renders FriendsScreen, then clicks and types through ComposeScreen. It checks both
 * the counters on screen and the server's store afterwards. The navigation callbacks record
 * "chat:" or "contact:" entries in the opened list instead of navigating, so a test can check
 * which rows opened what, and in which order. Friend requests from peers are posted over HTTP
 * while the screen is already shown, so they can only reach it as live updates.
 */
package de.obsavel.savechat.ui.friends

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.AddFriendRequest
import de.obsavel.savechat.data.model.AddFriendResult
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The contacts tab (FriendsScreen, FriendsViewModel, FriendRepository) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class FriendsScreenTest {
    /**
     * A fresh server per test, so accounts, friendships and requests don't carry over from one
     * test to the next.
     */
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User
    /**
     * Filled in call order by the two navigation callbacks below; only the pinning test reads it.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun signIn() {
        me = server.signIn("anna")
    }

    private fun show() = ComposeScreen.show {
        FriendsScreen(onOpenChat = { opened += "chat:$it" }, onOpenFriendProfile = { opened += "contact:$it" })
    }

    /**
     * The request names the receiver by username "anna", the account signIn created. runBlocking
     * makes sure the server has stored it before the test starts waiting on the screen.
     */
    private fun request(from: Peer) =
        runBlocking { from.post<AddFriendRequest, AddFriendResult>("/api/friends/requests", AddFriendRequest("anna")) }

    @Test
    fun requestsArriveLiveAndAreAcceptedOrDeclined() {
        val bert = server.peer("bert")
        val cara = server.peer("cara")
        show()
        ComposeScreen.waitFor("Freunde (0)")
        // The screen has already loaded and shows "Freunde (0)". Waiting for the socket before
        // posting means the requests counter can only reach (2) through live events, not through
        // the first load.
        ComposeScreen.waitUntil { ServiceLocator.socket.connected.value }
        request(bert)
        request(cara)
        ComposeScreen.waitFor("Anfragen (2)")

        // The assertions at the end show that this accepts bert's request, the first one listed.
        ComposeScreen.click("Annehmen")
        ComposeScreen.waitFor("Freunde (1)")
        // The repository reloads friends, then requests: two calls.
        ComposeScreen.waitFor("Anfragen (1)")
        // Declines the one request left, cara's. Waiting until no decline button remains makes
        // sure the server has handled it before the store is read.
        ComposeScreen.click("Ablehnen")
        ComposeScreen.waitUntil { !ComposeScreen.shows("Ablehnen") }
        // Exactly one friend, bert. Cara's request is gone from the store entirely, not kept as
        // declined.
        assertEquals(setOf(bert.user.id), server.store.tx { friendIds(me.id) })
        assertTrue(server.store.tx { requests.none { it.from == cara.user.id } })
    }

    @Test
    fun searchSendsARequestAndShowsWhyOneFails() {
        // The second argument gives this peer a display name in addition to the username.
        val dave = server.peer("dave", "Dave Ross")
        val daria = server.peer("daria")
        show()
        // "dav" matches the username dave but not daria, so only one result row with one
        // "Anfragen" button appears.
        ComposeScreen.type("Freund per Benutzername finden", "dav")
        ComposeScreen.waitFor("@dave")
        ComposeScreen.click("Anfragen")
        ComposeScreen.waitFor("Anfrage an @dave gesendet.")
        assertTrue(server.store.tx { requests.any { it.from == me.id && it.to == dave.user.id } })

        // Nobody can send a request to a person they blocked: the server's reason is shown.
        runBlocking { ServiceLocator.api.blockUser(daria.user.id) }
        ComposeScreen.click("Ausblenden")
        ComposeScreen.type("Freund per Benutzername finden", "daria")
        ComposeScreen.waitFor("@daria")
        ComposeScreen.click("Anfragen")
        ComposeScreen.waitFor("Du kannst dieser Person keine Anfrage schicken.")
    }

    @Test
    fun aPinnedFriendComesFirstAndRowsOpenTheProfileOrTheChat() {
        val bert = server.peer("bert")
        val cara = server.peer("cara")
        // The friendships are written straight into the store before the screen is shown, so its
        // first load already lists both.
        server.store.tx { makeFriends(me.id, bert.user.id); makeFriends(me.id, cara.user.id) }
        fun names() = ComposeScreen.texts().filter { it == "Bert" || it == "Cara" }
        show()
        ComposeScreen.waitFor("Freunde (2)")
        // Without a pin, Bert is listed before Cara.
        assertEquals(listOf("Bert", "Cara"), names())

        // The last ◆ marker belongs to the last row, Cara. Pinning her moves her to the top and
        // stores her id in the pinnedPeople preference.
        ComposeScreen.clickLast("◆")
        ComposeScreen.waitUntil { names() == listOf("Cara", "Bert") }
        assertEquals(setOf(cara.user.id), runBlocking { ServiceLocator.prefs.pinnedPeople.first() })

        ComposeScreen.click("Bert")
        // After the pin, the first "Nachricht" button is on Cara's row. The direct chat looked up
        // below exists only because this click opened it, since the test created none.
        ComposeScreen.click("Nachricht")
        // Both callbacks may run after the clicks return, so the test waits for two entries before
        // comparing.
        ComposeScreen.waitUntil { opened.size == 2 }
        val chat = server.store.tx { dm(me.id, cara.user.id)!!.id }
        assertEquals(listOf("contact:${bert.user.id}", "chat:$chat"), opened)
    }
}
