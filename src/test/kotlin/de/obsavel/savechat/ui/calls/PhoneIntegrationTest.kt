package de.obsavel.savechat.ui.calls

import android.Manifest
import android.app.Application
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.call.SentChatConnection
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.PeerCall
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * The "behave like phone calls" switch: with it on, TelecomBridge reports Anna's calls to Android's
 * Telecom, which creates their connections through SentChatConnectionService, and answering, holding
 * and ending there drive the call; with it off Telecom hears of no call. (A class of its own: every
 * SaveChatApp of a class starts TelecomBridge again, and their watchers would report a call twice.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneIntegrationTest.PermittingTelecom::class])
class PhoneIntegrationTest {
    /** Telecom as on a phone with no other call going: it lets a self-managed incoming call in. */
    @Implements(TelecomManager::class)
    class PermittingTelecom : ShadowTelecomManager() {
        @Implementation
        protected fun isIncomingCallPermitted(handle: PhoneAccountHandle?): Boolean = handle != null
    }

    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val calls get() = ServiceLocator.calls
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private lateinit var bert: PeerCall

    @After
    fun hangUp() {
        calls.hangUp()
        ServiceLocator.socket.disconnect()
        bert.close()
    }

    @Test
    fun withTheSwitchOnTelecomAnswersHoldsAndEndsTheCall() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val anna: User = runBlocking { ServiceLocator.auth.register("anna", "Anna", "anna@example.org", Peer.PASSWORD, acceptedTerms = true) }
        bert = PeerCall(server.peer("bert", "Bert").also { runBlocking { it.connect() } })
        ServiceLocator.socket.connect()
        waitUntil { ServiceLocator.socket.connected.value }
        runBlocking { ServiceLocator.prefs.setCallSystemIntegration(true) }

        val callId = runBlocking { bert.call(anna.id) }
        waitUntil { telecom.allIncomingCalls.isNotEmpty() }
        // Telecom lets the call in and asks SentChatConnectionService for its connection.
        val connection = telecom.allowIncomingCall(telecom.onlyIncomingCall) as SentChatConnection
        assertEquals(callId, connection.callId)
        assertEquals(Connection.STATE_RINGING, connection.state)

        // Answered from a car or a headset.
        connection.onAnswer()
        assertEquals(callId, runBlocking { bert.await("call_answer") }.callId)
        waitUntil { connection.state == Connection.STATE_ACTIVE }
        connection.onHold()
        assertEquals("Gehalten – ein anderer Anruf läuft", calls.warning.value)
        connection.onUnhold()
        connection.onDisconnect()
        assertEquals(callId, runBlocking { bert.await("call_end") }.callId)
        waitUntil { connection.state == Connection.STATE_DISCONNECTED }
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)

        // Switched off, Telecom hears of no further call.
        runBlocking { ServiceLocator.prefs.setCallSystemIntegration(false) }
        runBlocking { bert.call(anna.id) }
        waitUntil { calls.state.value is CallState.Incoming }
        Thread.sleep(300)
        assertEquals(1, telecom.allIncomingCalls.size)
        assertTrue(telecom.allOutgoingCalls.isEmpty())
    }
}
