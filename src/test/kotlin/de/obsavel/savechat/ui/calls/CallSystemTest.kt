/*
 * Checks the call features around CallScreen: the history screen and calling back, Bert's
 * do-not-disturb and allow-list, CallService's notification and the notifications raised while
 * ServiceLocator.appInForeground is false, including pushes replayed from the server's store into
 * SaveChatMessagingService. Setup only logs Anna in and connects Bert; each test connects Anna's
 * socket itself, except the offline one, which leaves it down so the server has to push.
 * Notifications are found by id: 2 for CallService's, 3 for a ringing call, 4 for a missed one.
 * Teardown resets appInForeground, as ServiceLocator outlives one test.
 */
package de.obsavel.savechat.ui.calls

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.model.CallAllowRequest
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.UpdateProfileRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.notify.CallNotifications
import de.obsavel.savechat.service.CallService
import de.obsavel.savechat.service.SaveChatMessagingService
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.PeerCall
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The calls around the call screen: the CALLS tab's history and calling back, do-not-disturb with
 * its allow-list, CallService's notification while a call runs, and the call notifications that
 * pushes and ringing calls raise while the app is in the background. Anna uses the app, Bert calls
 * from a second phone.
 */
@RunWith(RobolectricTestRunner::class)
class CallSystemTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val calls get() = ServiceLocator.calls
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var bert: PeerCall
    private lateinit var anna: User

    @Before
    fun logIn() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        anna = ServiceLocator.auth.register("anna", "Anna", "anna@example.org", Peer.PASSWORD, acceptedTerms = true)
        val peer = server.peer("bert", "Bert")
        server.befriend(peer, "anna")
        peer.connect()
        bert = PeerCall(peer)
    }

    @After
    fun hangUp() {
        calls.hangUp()
        ServiceLocator.socket.disconnect()
        ServiceLocator.appInForeground = true
        bert.close()
    }

    private fun connect() {
        ServiceLocator.socket.connect()
        waitUntil { ServiceLocator.socket.connected.value }
    }

    /**
     * Sends an HTTP request as Bert, with the body already encoded as JSON, to change his own
     * settings on the server.
     */
    private fun bertSets(method: HttpMethod, path: String, body: String) = runBlocking { bert.peer.call(method, path, body) }

    /** The text of the notification posted under [id], or null. */
    private fun notificationText(id: Int): String? =
        notifications.activeNotifications.firstOrNull { it.id == id }?.notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Delivers the last push the server sent for Anna, as Firebase would. */
    private fun deliverPush(type: String) {
        // The newest push of that type the server recorded; pushes must hold at least one, or last
        // throws.
        val push = server.store.tx { pushes.last { it.data["type"] == type } }
        // create() runs the service's onCreate before the message, built from the push's token and
        // data, is handed to onMessageReceived.
        Robolectric.buildService(SaveChatMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder(push.pushToken).setData(push.data).build())
    }

    @Test
    fun theHistoryListsAMissedCallAndCallsBack() {
        connect()
        val callId = runBlocking { bert.call(anna.id) }
        // Waits until the offer has reached Anna and she is ringing.
        waitUntil { calls.state.value is CallState.Incoming }
        // Bert gives up before Anna answers.
        runBlocking { bert.send(SocketFrame(type = "call_end", to = anna.id, callId = callId)) }
        waitUntil { calls.state.value == CallState.Idle }
        var opened: String? = null
        ComposeScreen.show { CallsScreen(onOpenFriendProfile = { opened = it }) }
        ComposeScreen.waitFor("Bert")
        // Bert's entry is marked as missed; only its prefix is checked.
        assertTrue(ComposeScreen.texts().any { it.startsWith("Verpasst · ") })
        ComposeScreen.click("Bert")
        assertEquals(bert.peer.user.id, opened)
        // Calling back starts a new outgoing call: the offer reaches Bert with Anna as caller.
        ComposeScreen.click("Zurückrufen")
        val offer = runBlocking { bert.await("call_offer") }
        assertEquals(anna.id, offer.userId)
        assertTrue(calls.state.value is CallState.Outgoing)
    }

    @Test
    fun doNotDisturbLetsOnlyFriendsOnTheAllowListRing() {
        connect()
        // Bert switches do-not-disturb on through his own profile.
        bertSets(HttpMethod.Patch, "/api/me", bert.peer.json.encodeToString(UpdateProfileRequest.serializer(), UpdateProfileRequest(dnd = true)))
        calls.startCall(bert.peer.user)
        // The call ends without Bert answering, with the reason nicht_stoeren.
        waitUntil { calls.state.value == CallState.Idle }
        assertEquals("nicht_stoeren", calls.lastEndReason.value)
        ComposeScreen.idle()
        assertEquals("Nicht stören ist an – es klingelt dort nicht.", ShadowToast.getTextOfLatestToast())

        // Puts Anna on Bert's allow-list; the same call now gets through while do-not-disturb
        // stays on.
        bertSets(HttpMethod.Put, "/api/me/call-allow", bert.peer.json.encodeToString(CallAllowRequest.serializer(), CallAllowRequest(anna.id, true)))
        calls.startCall(bert.peer.user)
        assertEquals(anna.id, runBlocking { bert.await("call_offer") }.userId)
    }

    @Test
    fun theServiceShowsTheRunningCallUntilItEnds() {
        connect()
        calls.startCall(bert.peer.user)
        // MainActivity starts the service once a call goes out.
        val service = Robolectric.buildService(CallService::class.java).create().get()
        // Lets the service post its notification for the outgoing call.
        ComposeScreen.idle()
        assertEquals("Rufe Bert an", notificationText(2))
        runBlocking { bert.accept(bert.await("call_offer")) }
        waitUntil { calls.state.value is CallState.Active }
        // The notification text follows the call's state, so it is polled after the call turns
        // Active.
        waitUntil { notificationText(2) == "Anruf mit Bert" }
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        calls.hangUp()
        ComposeScreen.idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aRingingCallInTheBackgroundIsDeclinedFromItsNotification() {
        connect()
        // Set before Bert calls, so the ringing is handled as a background call.
        ServiceLocator.appInForeground = false
        val callId = runBlocking { bert.call(anna.id) }
        waitUntil { CallNotifications.isShowing(callId) }
        // Exactly one notification with that id, and it is a call-category notification.
        val ring = notifications.activeNotifications.single { it.id == 3 }.notification
        assertEquals(Notification.CATEGORY_CALL, ring.category)
        // Android's call style carries the decline button's intent.
        ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        // Declining from the notification ends the call like declining on screen: Bert gets
        // call_reject and the ring notification is removed.
        waitUntil { calls.state.value == CallState.Idle }
        assertEquals(callId, runBlocking { bert.await("call_reject") }.callId)
        assertTrue(notifications.activeNotifications.none { it.id == 3 })
    }

    @Test
    fun aCallWhileOfflineRingsByPushAndLeavesAMissedCall() {
        // Gives the server a push token for Anna, which deliverPush later builds the message with.
        runBlocking { ServiceLocator.api.registerPushToken("anna-phone") }
        ServiceLocator.appInForeground = false
        // Anna's socket is down: the server pushes the call, which rings and brings the socket up.
        val callId = runBlocking { bert.call(anna.id) }
        // Waits until the server has stored a push carrying this call's id.
        waitUntil { server.store.tx { pushes.any { it.data["callId"] == callId } } }
        deliverPush("incoming_call")
        // Handling the push alone shows the ringing notification, checked right after delivery.
        assertTrue(CallNotifications.isShowing(callId))
        // State turns Incoming only once the socket is up, so it is polled.
        waitUntil { calls.state.value is CallState.Incoming }
        // Bert gives up: the ringing ends and a missed call stays.
        runBlocking { bert.send(SocketFrame(type = "call_end", to = anna.id, callId = callId)) }
        waitUntil { calls.state.value == CallState.Idle }
        deliverPush("missed_call")
        assertTrue(!CallNotifications.isShowing(callId))
        // The missed call's notification, id 4, names Bert, while the ringing one, id 3, is gone.
        assertEquals("Bert", notificationText(4))
        assertNull(notificationText(3))
    }
}
