/*
 * Runs calls through MainActivity with Bert as a connected peer who can ring, accept and end
 * calls. ringInTheBackground starts the app, grants the notification permission, sends it to the
 * background and has Bert call. It returns the intents behind the ringing notification's open and
 * accept actions. bringBack feeds one of them to the same activity controller. The other tests
 * call from the foreground: a video call into picture-in-picture and a group call joined from the
 * ringing overlay. After each test any call is ended so nothing carries over.
 */
package de.obsavel.savechat.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.notify.CallNotifications
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.ComposeScreen.click
import de.obsavel.savechat.testing.ComposeScreen.shows
import de.obsavel.savechat.testing.ComposeScreen.waitFor
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.PeerCall
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.call.cameras
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Calls as MainActivity shows them: the ringing notification's open and accept, the overlays, picture-in-picture. */
@RunWith(RobolectricTestRunner::class)
class CallStartTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var bert: PeerCall
    /**
     * A running call shows its length as minutes and two-digit seconds, for example "0:07";
     * matching it means the call was answered.
     */
    private val duration = Regex("\\d+:\\d\\d")

    @Before
    fun friends() {
        server.signIn("anna")
        tourSeen()
        // Bert's socket is connected before each test so his frames reach the server.
        bert = PeerCall(server.peer("bert").also { runBlocking { it.connect() } })
        server.chatWith(bert.peer)
    }

    @After
    fun hangUp() {
        // Ends both kinds of call, then lets the UI settle so the ringing notification is gone
        // before Bert's connection closes.
        ServiceLocator.calls.hangUp()
        ServiceLocator.groupCalls.leave()
        ComposeScreen.idle() // the ringing notification goes with the call
        bert.close()
    }

    /**
     * The signed-in user; throws if nobody is signed in.
     */
    private val anna get() = ServiceLocator.auth.currentUser.value!!

    /**
     * Set by ringInTheBackground, so bringBack may only run after it.
     */
    private lateinit var running: ActivityController<MainActivity>

    /** Android brings the app back to the front with [intent] from a notification. */
    private fun bringBack(intent: Intent): MainActivity {
        // Restart, new intent, then resume is the order a stopped activity goes through when a
        // notification brings it back.
        running.restart()
        running.newIntent(intent)
        running.resume()
        ComposeScreen.idle()
        return running.get()
    }

    /** The person allows what the system's permission question that [activity] asked last asks for. */
    private fun allowPermissions(activity: MainActivity) {
        // Drains every result-activity start and keeps the last permission request; throws if none
        // was made.
        val ask = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .last { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        val names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Grants the asked permissions, then returns a result marking all of them granted, as the
        // system dialog would.
        shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { PackageManager.PERMISSION_GRANTED }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        ComposeScreen.idle()
    }

    /** The app runs, goes to the background and Bert calls: returns the ringing notification's open and accept. */
    private fun ringInTheBackground(): Pair<Intent, Intent> {
        running = startApp()
        allowPermissions(running.get()) // notifications, asked after login
        waitUntil { server.store.hub.isOnline(anna.id) }
        // The activity is stopped before Bert calls, so the call arrives in the background and
        // rings as a notification.
        running.pause().stop()
        val callId = runBlocking { bert.call(anna.id) }
        waitUntil { CallNotifications.isShowing(callId) }
        val ring = app.getSystemService(NotificationManager::class.java).activeNotifications
            .single { it.notification.category == Notification.CATEGORY_CALL }.notification
        val answer = ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        // savedIntent is the Intent each PendingIntent wraps, later handed to bringBack.
        return shadowOf(ring.contentIntent).savedIntent to shadowOf(answer).savedIntent
    }

    @Test
    fun openingTheNotificationShowsTheRingingCallAboveTheLockScreen() {
        val (open, _) = ringInTheBackground()
        assertEquals(CallNotifications.ACTION_OPEN, open.action)
        val activity = bringBack(open)
        waitFor("Eingehender Anruf")
        assertTrue(shows("Bert"))
        // While ringing, the activity shows over the lock screen and turns the screen on; both are
        // dropped once the call ends.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        // Bert gives up: the overlay goes and the lock screen is no longer passed.
        runBlocking { bert.send(SocketFrame(type = "call_end", to = anna.id, callId = (ServiceLocator.calls.state.value as CallState.Incoming).callId)) }
        waitUntil { !shows("Eingehender Anruf") }
        waitUntil { !shadowOf(activity).showWhenLocked }
    }

    @Test
    fun acceptingFromTheNotificationAsksForTheMicrophoneAndThenAnswers() {
        val (_, accept) = ringInTheBackground()
        assertEquals(CallNotifications.ACTION_ACCEPT, accept.action)
        val activity = bringBack(accept)
        // Accepting first asks for the microphone; the call stays Incoming until the permission is
        // granted.
        waitUntil { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true }
        assertTrue(ServiceLocator.calls.state.value is CallState.Incoming)
        allowPermissions(activity)
        waitUntil { ComposeScreen.texts().any { it.matches(duration) } }
        assertTrue(shows("Bert"))
    }

    @Test
    fun aVideoCallGoesIntoPictureInPictureWhenTheUserLeaves() {
        // Microphone and camera are granted and cameras are set up before the video call starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        cameras()
        val running = startApp()
        waitFor("Einstellungen")
        ServiceLocator.calls.startCall(bert.peer.user, video = true)
        waitFor("Videoanruf · Klingelt …")
        // Bert waits for the offer frame and answers it, so remote video arrives.
        runBlocking { bert.accept(bert.await("call_offer")) }
        waitUntil { ServiceLocator.calls.remoteVideo.value != null }
        // userLeaving stands for the user leaving the app, which puts an active video call into
        // picture-in-picture.
        running.userLeaving()
        assertTrue(running.get().isInPictureInPictureMode)
        // Android then tells the activity, and the call shows only the video.
        running.get().onPictureInPictureModeChanged(true, Configuration())
        waitUntil { !shows("Auflegen") && !shows("Stumm") }
        // Opened full again, the controls return.
        running.get().onPictureInPictureModeChanged(false, Configuration())
        waitFor("Auflegen")
    }

    @Test
    fun aGroupCallRingsOverTheAppAndIsJoinedThere() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A group with Bert, created through the API before the app starts.
        val group = runBlocking { ServiceLocator.api.createGroup("Wandern", listOf(bert.peer.user.id)) }
        startApp()
        waitFor("Einstellungen")
        waitUntil { server.store.hub.isOnline(anna.id) }
        // Bert starting a group call in the group makes the app show a ringing overlay with
        // "Beitreten".
        runBlocking { bert.send(SocketFrame(type = "gcall_start", conversationId = group.id)) }
        waitFor("Bert ruft an · Gruppenanruf")
        click("Beitreten")
        // Joining adds Anna to the server's single group call, next to Bert.
        waitUntil { server.store.tx { groupCalls.values.single().participants } == setOf(bert.peer.user.id, anna.id) }
        waitFor("Bert")
        assertFalse(shows("Beitreten"))
    }
}
