/*
 * Drives group calls end to end: setup registers Anna, connects Bert through a PeerCall and
 * creates a group with Bert and Carl, where Carl never connects. Tests act on
 * ServiceLocator.groupCalls or click the composed GroupCallScreen, script Bert's side with socket
 * frames he sends and awaits, and read results from the manager's flows, the screen's texts and
 * the server's store. Teardown disconnects, closes Bert and lets pending frames settle before
 * declining and leaving, so state returns to Idle.
 */
package de.obsavel.savechat.ui.call

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.AudioRoute
import de.obsavel.savechat.data.call.GroupCallState
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.PeerCall
import de.obsavel.savechat.testing.StandInServerRule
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

/**
 * Group calls in the group "Wandern" of Anna (the app's user), Bert and Carl, through the stand-in
 * server: GroupCallManager with GroupCallScreen composed as MainActivity's overlay composes it.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val groups get() = ServiceLocator.groupCalls
    private lateinit var anna: User
    private lateinit var bert: PeerCall
    private lateinit var carl: User
    private lateinit var group: Conversation

    @Before
    fun logIn() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        anna = ServiceLocator.auth.register("anna", "Anna", "anna@example.org", Peer.PASSWORD, acceptedTerms = true)
        bert = PeerCall(server.peer("bert", "Bert").also { it.connect() })
        // Carl is captured with also while his id goes into the member list, so the decline test
        // can look for him in the server's ringing list.
        group = ServiceLocator.api.createGroup("Wandern", listOf(bert.peer.user.id, server.peer("carl", "Carl").user.also { carl = it }.id))
        ServiceLocator.chats.refreshConversations()
        ServiceLocator.socket.connect()
        waitUntil { ServiceLocator.socket.connected.value }
    }

    @After
    fun leave() {
        ServiceLocator.socket.disconnect()
        bert.close()
        // Frames still on their way are handled here, and the call ends before the next test.
        ComposeScreen.idle(30)
        // decline ends a call still ringing and leave ends one Anna joined; calling both covers
        // whichever state a test stops in.
        groups.decline()
        groups.leave()
    }

    /** The group call overlay as MainActivity composes it. */
    private fun showOverlay() = ComposeScreen.show {
        val state by ServiceLocator.groupCalls.state.collectAsState()
        // The screen leaves composition once state is Idle, which the assertions that a text is
        // gone rely on.
        if (state != GroupCallState.Idle) GroupCallScreen(state)
    }

    /** Bert starts a call in the group; it rings on Anna's screen. */
    private fun bertCalls(video: Boolean = false) {
        showOverlay()
        // Sent as Bert's socket frame, so the server rings the group's other members, Anna among
        // them.
        runBlocking { bert.send(SocketFrame(type = "gcall_start", conversationId = group.id, video = video)) }
        ComposeScreen.waitFor(if (video) "Bert ruft an · Gruppen-Videoanruf" else "Bert ruft an · Gruppenanruf")
    }

    /** Anna joins Bert's call from the ringing screen; returns once Bert's tile is connected. */
    private fun joinBert(video: Boolean = false) {
        bertCalls(video)
        ComposeScreen.click("Beitreten")
        ComposeScreen.waitFor("Bert")
    }

    @Test
    fun startingACallRingsTheGroupAndBertJoins() {
        showOverlay()
        groups.start(group.id, video = false)
        ComposeScreen.waitFor("Warte auf andere …")
        // The ring frame carries the caller's name in text and the callId Bert needs to join.
        val ring = runBlocking { bert.await("gcall_ring") }
        assertEquals("Anna", ring.text)
        runBlocking { bert.send(SocketFrame(type = "gcall_join", callId = ring.callId)) }
        ComposeScreen.waitFor("Bert")
        // Two in the call, Anna and Bert; Carl never joins.
        waitUntil { ComposeScreen.texts().any { it.endsWith("· 2 dabei") } }
        assertTrue(ComposeScreen.shows("Du"))
        assertTrue(ComposeScreen.shows("Wandern"))
    }

    @Test
    fun joiningFromTheRingingScreenConnectsToBert() {
        bertCalls()
        assertTrue(ComposeScreen.shows("Wandern"))
        ComposeScreen.click("Beitreten")
        // The tile reads "Bert · verbindet …" until the connection to Bert stands.
        ComposeScreen.waitFor("Bert")
        // The cast throws if state is not InCall, so this also fails the test on any other state.
        assertTrue((groups.state.value as GroupCallState.InCall).callId.isNotBlank())
        // getValue throws if Bert has no entry in peers at all.
        assertTrue(groups.peers.value.getValue(bert.peer.user.id).connected)
    }

    @Test
    fun decliningStopsTheRingingForAnnaOnly() {
        bertCalls()
        ComposeScreen.click("Ablehnen")
        // Checked without waiting: declining sets Idle before the click returns.
        assertEquals(GroupCallState.Idle, groups.state.value)
        // The server still rings Carl only.
        waitUntil { server.store.tx { groupCalls.values.single().ringing.toList() } == listOf(carl.id) }
        assertFalse(ComposeScreen.shows("Beitreten"))
    }

    @Test
    fun leavingTellsTheOthers() {
        joinBert()
        ComposeScreen.click("Verlassen")
        // The server tells Bert who left; the frame's userId must be Anna's.
        assertEquals(anna.id, runBlocking { bert.await("gcall_left") }.userId)
        assertEquals(GroupCallState.Idle, groups.state.value)
        assertFalse(ComposeScreen.shows("Bert"))
    }

    @Test
    fun muteMarksTheOwnTile() {
        joinBert()
        // The button carries the same text, so the count before is the base that muting must raise
        // by one, the mark on Anna's tile.
        val before = ComposeScreen.texts().count { it == "Stumm" }
        ComposeScreen.click("Stumm")
        assertTrue(groups.muted.value)
        assertEquals(before + 1, ComposeScreen.texts().count { it == "Stumm" })
    }

    @Test
    fun theCameraOfAVideoCallTurnsOffAndOn() {
        // Before the call starts, so the video call finds a front and a back camera.
        cameras()
        joinBert(video = true)
        waitUntil { groups.cameraOn.value }
        // Waits for Bert's video to reach Anna before toggling her camera.
        waitUntil { groups.peers.value.getValue(bert.peer.user.id).video != null }
        ComposeScreen.click("Kamera")
        assertFalse(groups.cameraOn.value)
        ComposeScreen.click("Kamera")
        assertTrue(groups.cameraOn.value)
    }

    @Test
    fun theRoutePickerListsTheDevices() {
        val audio = useDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        joinBert()
        // With a Bluetooth headset available the route goes there without any click.
        waitUntil { ServiceLocator.calls.route.value == AudioRoute.BLUETOOTH }
        // Clicking the current route's label opens the picker; the next click picks the speaker.
        ComposeScreen.click("Bluetooth")
        ComposeScreen.click("Lautsprecher")
        assertEquals(AudioRoute.SPEAKER, ServiceLocator.calls.route.value)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
    }

    @Test
    fun aFullCallTurnsAnnaAway() {
        val others = (1..8).map { n -> server.peer("gast$n").also { runBlocking { it.connect() } } }
        val big = runBlocking { ServiceLocator.api.createGroup("Großgruppe", others.map { it.user.id }) }
        showOverlay()
        // Gast1 calls the group, which rings for Anna; before she joins, the others fill the call.
        runBlocking {
            others.first().send(SocketFrame(type = "gcall_start", conversationId = big.id))
            // gcall_state gives Gast1 the new call's id, which the others join by.
            val callId = others.first().await("gcall_state").callId
            others.drop(1).forEach { it.send(SocketFrame(type = "gcall_join", callId = callId)) }
        }
        // Waits until the server counts all eight before Anna tries to join.
        waitUntil { server.store.tx { groupCalls.values.single().participants.size } == 8 }
        ComposeScreen.waitFor("Gast1 ruft an · Gruppenanruf")
        ComposeScreen.click("Beitreten")
        // With eight already in, the server turns Anna away and the manager reports it as a
        // warning.
        waitUntil { groups.warning.value == "Der Anruf ist voll." }
        assertEquals(GroupCallState.Idle, groups.state.value)
        assertEquals(8, server.store.tx { groupCalls.values.single().participants.size })
    }
}
