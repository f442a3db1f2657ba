/*
 * Runs the app's side of chats and group calls through ServiceLocator's repositories, while a
 * second user, a Peer, talks to the same server over HTTP and its own socket. Both tests keep one
 * order: sign the app user in without a socket, create the peer, connect the peer, then
 * connectApp. The chat test goes from friend request and accept to messages in both directions and
 * read receipts. The call test answers the app's WebRTC offer with a real PeerConnection on the
 * peer's side and waits until both ends report a connection.
 */
package de.obsavel.savechat

import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.GroupCallState
import de.obsavel.savechat.data.model.FriendRequest
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.IceObserver
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Two users through the app's repositories (ServiceLocator) and a [Peer] against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatAndCallServerTest {
    @get:Rule val server = StandInServerRule()

    @Test
    fun twoUsersBecomeFriendsChatOverTheSocketAndSeeTheirMessagesRead() {
        val anna = server.signIn("anna", connect = false)
        val bert = server.peer("bert")
        runBlocking { bert.connect() }
        server.connectApp()

        // The request goes out by handle; Bert first sees it as a friend_request frame with Anna's
        // id, then loads the pending list over HTTP and accepts its single entry.
        runBlocking { ServiceLocator.friends.addFriend("@bert") }
        runBlocking {
            bert.await("friend_request") { it.userId == anna.id }
            val request = bert.get<List<FriendRequest>>("/api/friends/requests").single()
            bert.call(HttpMethod.Post, "/api/friends/requests/${request.id}/accept")
        }
        // The accept happens on the server, so the app's friends state only changes once that news
        // reaches it; waitUntil polls until the list is exactly Bert.
        waitUntil { ServiceLocator.friends.friends.value.map { it.id } == listOf(bert.user.id) }

        val chat = runBlocking { ServiceLocator.chats.openWith(bert.user.id) }
        runBlocking { ServiceLocator.chats.send(chat.id, "Hallo Bert") }
        // await returns the first matching frame; the !! fails the test if that message frame
        // carries no message.
        assertEquals("Hallo Bert", runBlocking { bert.await("message") }.message!!.text)
        runBlocking { bert.send(SocketFrame("send", conversationId = chat.id, text = "Hallo Anna")) }
        waitUntil { ServiceLocator.chats.messages.value[chat.id].orEmpty().any { it.text == "Hallo Anna" } }

        // Bert reads: Anna's message is shown as read. Anna opens the chat: Bert hears she read his.
        runBlocking { bert.send(SocketFrame("read", conversationId = chat.id)) }
        // Bert's read frame must mark Anna's own message as read in the app's message state.
        waitUntil { ServiceLocator.chats.messages.value[chat.id]!!.single { it.text == "Hallo Bert" }.read }
        // Making the chat active is expected to make the app report the read, which Bert must
        // receive as a read frame for this chat from Anna's id; the chat is made inactive again
        // afterwards.
        ServiceLocator.chats.setActiveConversation(chat.id)
        runBlocking { bert.await("read") { it.conversationId == chat.id && it.userId == anna.id } }
        ServiceLocator.chats.setActiveConversation(null)
    }

    @Test
    fun aGroupCallRunsOneSignallingRoundBetweenTwoUsers() {
        val anna = server.signIn("anna", connect = false)
        val bert = server.peer("bert")
        // Friendship is written straight into the server's store instead of through requests; only
        // then is the group with Bert created through the app's ApiClient.
        server.store.tx { makeFriends(anna.id, bert.user.id) }
        val group = runBlocking { ServiceLocator.api.createGroup("Team", listOf(bert.user.id)) }
        runBlocking { bert.connect() }
        server.connectApp()

        // Bert starts the call; the app must show Ringing, and once accepted it must send Bert an
        // offer from Anna.
        runBlocking { bert.send(SocketFrame("gcall_start", conversationId = group.id)) }
        waitUntil { ServiceLocator.groupCalls.state.value is GroupCallState.Ringing }
        ServiceLocator.groupCalls.accept()
        val offer = runBlocking { bert.await("gcall_signal") { it.reason == "offer" && it.userId == anna.id } }

        // Bert's phone answers with its own peer connection and sends its candidates.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ApplicationProvider.getApplicationContext()).createInitializationOptions())
        // Wraps an answer or an ICE candidate in a gcall_signal frame for Anna under the offer's
        // callId; for the answer, ice is null, so all candidate fields stay null.
        val signal = { reason: String, sdp: String?, ice: IceCandidate? ->
            runBlocking { bert.send(SocketFrame("gcall_signal", target = anna.id, callId = offer.callId, reason = reason, sdp = sdp, candidate = ice?.sdp, sdpMid = ice?.sdpMid, sdpMLineIndex = ice?.sdpMLineIndex)) }
        }
        // The configuration lists no ICE servers; every candidate this connection gathers is sent
        // to Anna through the IceObserver callback.
        val pc = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()), IceObserver { signal("ice", null, it) })!!
        // The nesting fixes the order WebRTC needs: the answer is created only after the remote
        // offer is set, then it is set locally and sent to Anna.
        pc.setRemoteDescription(Sdp {
            pc.createAnswer(Sdp(created = { answer -> pc.setLocalDescription(Sdp {}, answer); signal("answer", answer.description, null) }), null)
        }, SessionDescription(SessionDescription.Type.OFFER, offer.sdp))
        runBlocking {
            // Only the first ICE candidate Bert receives is added; the !! fails the test if it has
            // no line index.
            val ice = bert.await("gcall_signal") { it.reason == "ice" }
            pc.addIceCandidate(IceCandidate(ice.sdpMid, ice.sdpMLineIndex!!, ice.candidate))
        }
        // Both ends must report the connection: the app for Bert's peer, and Bert's own
        // PeerConnection.
        waitUntil { ServiceLocator.groupCalls.peers.value[bert.user.id]?.connected == true }
        waitUntil { pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }

        // Leaving must tell Bert with gcall_left from Anna and bring the app back to Idle.
        ServiceLocator.groupCalls.leave()
        runBlocking { bert.await("gcall_left") { it.userId == anna.id } }
        assertEquals(GroupCallState.Idle, ServiceLocator.groupCalls.state.value)
    }

    /**
     * Turns SdpObserver into lambdas; the one-argument constructor takes only the on-set callback,
     * so Sdp { } reacts to a set and Sdp(created = ...) to a create, and any failure throws an
     * AssertionError.
     */
    private class Sdp(private val created: (SessionDescription) -> Unit = {}, private val set: () -> Unit = {}) : SdpObserver {
        constructor(set: () -> Unit) : this({}, set)
        override fun onCreateSuccess(sdp: SessionDescription) = created(sdp)
        override fun onSetSuccess() = set()
        override fun onCreateFailure(error: String) = throw AssertionError(error)
        override fun onSetFailure(error: String) = throw AssertionError(error)
    }
}
