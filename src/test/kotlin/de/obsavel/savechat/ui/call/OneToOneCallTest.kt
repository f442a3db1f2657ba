/*
 * Drives 1:1 calls from both ends: Anna acts through ServiceLocator.calls or by clicking the
 * composed CallScreen, while Bert's PeerCall sends and awaits call frames and answers the
 * connection on his side. Setup befriends the two on the server, connects Bert, resets the audio
 * devices to earpiece and speaker, then connects Anna's socket last and waits for it. callBert is
 * the shared path to a running call that most tests build on. Checks read the manager's flows, the
 * vibrator shadow and the screen's texts.
 */
package de.obsavel.savechat.ui.call

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.os.VibratorManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.AudioRoute
import de.obsavel.savechat.data.call.CallState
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
import org.webrtc.PeerConnection

/**
 * 1:1 calls between the app's user (Anna) and her friend Bert on a second phone, through the
 * stand-in server: CallManager with CallScreen composed as MainActivity's overlay composes it.
 */
@RunWith(RobolectricTestRunner::class)
class OneToOneCallTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val calls get() = ServiceLocator.calls
    /**
     * Reads the Robolectric shadow of the default vibrator on each access, so waitUntil can poll
     * it.
     */
    private val vibrating get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating
    private lateinit var bert: PeerCall
    private lateinit var anna: User
    /** The running call's duration, as its status shows it. */
    private val duration = Regex("\\d+:\\d\\d")

    @Before
    fun logIn() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        anna = ServiceLocator.auth.register("anna", "Anna", "anna@example.org", Peer.PASSWORD, acceptedTerms = true)
        val peer = server.peer("bert", "Bert")
        server.befriend(peer, "anna")
        peer.connect()
        bert = PeerCall(peer)
        // The phone's devices outlive a test (see callContext); a test with a headset sets its own.
        useDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        ServiceLocator.socket.connect()
        waitUntil { ServiceLocator.socket.connected.value }
    }

    @After
    fun hangUp() {
        // Hangs up while Anna's socket is still connected, then takes the socket and Bert's side
        // down.
        calls.hangUp()
        ServiceLocator.socket.disconnect()
        bert.close()
    }

    /** The call overlay as MainActivity composes it: CallScreen over everything while a call is not Idle. */
    private fun showOverlay() = ComposeScreen.show {
        val state by ServiceLocator.calls.state.collectAsState()
        // CallScreen leaves composition once state is Idle, which the checks that a text is gone
        // rely on.
        if (state != CallState.Idle) CallScreen(state)
    }

    /** Anna calls Bert, who answers; returns when the call runs on her screen. */
    private fun callBert(video: Boolean = false): SocketFrame {
        showOverlay()
        calls.startCall(bert.peer.user, video)
        // Bert's side sees the call only as this offer frame; accept answers it from his phone.
        val offer = runBlocking { bert.await("call_offer") }
        runBlocking { bert.accept(offer) }
        // The call counts as running once a status matches duration, for example 0:07 or 12:30.
        waitUntil { ComposeScreen.texts().any { it.matches(duration) } }
        return offer
    }

    @Test
    fun anAudioCallRingsAtBertAndRunsOnceHeAnswers() {
        showOverlay()
        calls.startCall(bert.peer.user)
        ComposeScreen.waitFor("Klingelt …")
        val offer = runBlocking { bert.await("call_offer") }
        assertEquals(anna.id, offer.userId)
        // Passes for a video flag of false or null, since only true fails.
        assertFalse(offer.video == true)
        runBlocking { bert.accept(offer) }
        waitUntil { ComposeScreen.texts().any { it.matches(duration) } }
        // The cast fails the test unless the call is Active, and its id must be the one Bert
        // answered.
        assertEquals(offer.callId, (calls.state.value as CallState.Active).callId)
        assertTrue(ComposeScreen.shows("Bert"))
    }

    @Test
    fun anIncomingCallRingsAndIsAnsweredFromTheScreen() {
        showOverlay()
        // Returns the callId of Bert's call, which Anna's answer must carry.
        val callId = runBlocking { bert.call(anna.id) }
        ComposeScreen.waitFor("Eingehender Anruf")
        assertTrue(ComposeScreen.shows("Bert"))
        // Vibration may start after the screen appears, so it is polled.
        waitUntil { vibrating }
        ComposeScreen.click("Annehmen")
        assertEquals(callId, runBlocking { bert.await("call_answer") }.callId)
        waitUntil { ComposeScreen.texts().any { it.matches(duration) } }
        assertFalse(vibrating)
    }

    @Test
    fun rejectingAnIncomingCallTellsBert() {
        showOverlay()
        val callId = runBlocking { bert.call(anna.id) }
        ComposeScreen.waitFor("Eingehender Anruf")
        ComposeScreen.click("Ablehnen")
        assertEquals(callId, runBlocking { bert.await("call_reject") }.callId)
        assertEquals(CallState.Idle, calls.state.value)
        // lastEndReason keeps why the call ended after state is back to Idle.
        assertEquals("abgelehnt", calls.lastEndReason.value)
        assertFalse(vibrating)
        assertFalse(ComposeScreen.shows("Eingehender Anruf"))
    }

    @Test
    fun hangingUpEndsTheCallForBoth() {
        val offer = callBert()
        ComposeScreen.click("Auflegen")
        assertEquals(offer.callId, runBlocking { bert.await("call_end") }.callId)
        assertEquals(CallState.Idle, calls.state.value)
        assertFalse(ComposeScreen.shows("Bert"))
    }

    @Test
    fun muteSwitchesTheMicrophoneOffAndOn() {
        callBert()
        ComposeScreen.click("Stumm")
        assertTrue(calls.muted.value)
        ComposeScreen.click("Stumm")
        assertFalse(calls.muted.value)
    }

    @Test
    fun aVideoCallSendsTheCameraAndTurnsItOffAndOn() {
        cameras()
        val offer = callBert(video = true)
        assertTrue(offer.video == true)
        waitUntil { calls.remoteVideo.value != null }
        assertTrue(calls.cameraOn.value)
        // With only earpiece and speaker from the setup, a video call plays on the speaker.
        assertEquals(AudioRoute.SPEAKER, calls.route.value)
        ComposeScreen.click("Kamera")
        assertFalse(calls.cameraOn.value)
        // Every camera toggle sends call_media to Bert; the predicate skips frames until one
        // carries the new video flag.
        runBlocking { bert.await("call_media") { it.video == false } }
        ComposeScreen.click("Kamera")
        assertTrue(calls.cameraOn.value)
        runBlocking { bert.await("call_media") { it.video == true } }
    }

    @Test
    fun switchingTheCameraTurnsToTheBackCamera() {
        cameras()
        callBert(video = true)
        assertTrue(calls.frontCamera.value)
        ComposeScreen.click("Drehen")
        waitUntil { !calls.frontCamera.value }
    }

    @Test
    fun anAudioCallTurnsIntoAVideoCall() {
        cameras()
        callBert()
        ComposeScreen.click("Video")
        // Turning video on renegotiates: Bert gets a fresh call_offer, now with video true.
        assertTrue(runBlocking { bert.await("call_offer") }.video == true)
        assertTrue((calls.state.value as CallState.Active).video)
        // As with a call started as video, the sound moves to the speaker.
        assertEquals(AudioRoute.SPEAKER, calls.route.value)
        ComposeScreen.waitFor("Drehen")
    }

    @Test
    fun turningTheCameraOnLeavesTheSoundOnTheHeadset() {
        cameras()
        // Replaces the setup's devices, adding a Bluetooth headset.
        useDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        callBert()
        ComposeScreen.click("Video")
        runBlocking { bert.await("call_offer") }
        // Unlike anAudioCallTurnsIntoAVideoCall, the route stays on the headset instead of moving
        // to the speaker.
        assertEquals(AudioRoute.BLUETOOTH, calls.route.value)
    }

    @Test
    fun theRoutePickerMovesTheSoundBetweenTheDevices() {
        val audio = useDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET)
        callBert()
        // A connected Bluetooth headset is taken first.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.communicationDevice?.type)
        // Each round opens the picker by clicking the current route's label, then picks the next
        // device: Bluetooth to Kopfhörer, Kopfhörer to Lautsprecher, Lautsprecher to Hörer; the
        // route's label and the AudioManager's device must follow.
        for ((label, type) in listOf("Kopfhörer" to AudioDeviceInfo.TYPE_WIRED_HEADSET,
                "Lautsprecher" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Hörer" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
            ComposeScreen.click(calls.route.value.label)
            ComposeScreen.click(label)
            assertEquals(label, calls.route.value.label)
            assertEquals(type, audio.communicationDevice?.type)
        }
    }

    @Test
    fun aLostConnectionIsRestored() {
        callBert()
        // Waits until Bert's peer connection to Anna is CONNECTED, so the drop below breaks an
        // established link.
        waitUntil { bert.connections[anna.id]?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
        bert.drop(anna.id)
        ComposeScreen.waitFor("Verbindung wird wiederhergestellt …")
        // Anna started the call, so her phone restarts ICE and offers again; Bert answers it.
        runBlocking { bert.await("call_offer") }
        // Reconnecting can take a while, so this waits up to 15 s; the call must still be Active
        // afterwards.
        waitUntil(15_000) { !calls.reconnecting.value }
        assertTrue(calls.state.value is CallState.Active)
        waitUntil { !ComposeScreen.shows("Verbindung wird wiederhergestellt …") }
    }

    @Test
    fun aCallNobodyAnswersStopsRingingAsMissed() {
        showOverlay()
        // Bert neither ends nor cancels the call; only the server's timeout stops it.
        runBlocking { bert.call(anna.id) }
        ComposeScreen.waitFor("Eingehender Anruf")
        // The server lets a call ring for 45 s.
        waitUntil(50_000) { calls.state.value == CallState.Idle }
        // A call that timed out ringing ends with the reason verpasst.
        assertEquals("verpasst", calls.lastEndReason.value)
        assertFalse(vibrating)
        // Lets composition catch up with the Idle state before the screen is checked.
        ComposeScreen.idle()
        assertFalse(ComposeScreen.shows("Eingehender Anruf"))
    }
}
