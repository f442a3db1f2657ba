package de.obsavel.savechat.testing

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.model.AddFriendRequest
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.server.StandInServer
import de.obsavel.savechat.server.Store
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs the stand-in chat server (stubs/server) for one test, in-process on 127.0.0.1 with a free
 * port, and points the app's server setting (AppPreferences.setServerUrl) at it with no session
 * stored. [peer] signs up another user who acts from a second phone. [store] is the server's state:
 * e-mail codes ([Store.mail]), pushes, and what an operator sets.
 */
class StandInServerRule : ExternalResource() {
    lateinit var server: StandInServer
        private set
    val store: Store get() = server.store
    val url: String get() = server.url
    private val peers = mutableListOf<Peer>()

    private val prefs by lazy { AppPreferences(ApplicationProvider.getApplicationContext<Context>()) }

    override fun before() {
        server = StandInServer().start()
        offMain {
            prefs.clearSession()
            prefs.setServerUrl(server.url)
        }
    }

    override fun after() {
        // The app's one socket (ServiceLocator, where the app runs) must not outlive this server.
        runCatching { ServiceLocator.chats.stop() }
        peers.forEach { it.close() }
        server.stop()
        // DataStore runs an edit's change in its caller's context. One that the app started on the
        // main thread and that is still queued there when the test's looper is reset would hold
        // every later edit in this JVM, so the test ends once an edit of its own has passed while
        // the looper turned and nothing more waits on the main thread.
        repeat(20) {
            offMain { prefs.setServerUrl(server.url) }
            Thread.sleep(100)
            if (shadowOf(Looper.getMainLooper()).isIdle) return
        }
    }

    /** Signs [username] up (password [Peer.PASSWORD]) and returns that user, not yet connected. */
    fun peer(username: String, displayName: String = username.replaceFirstChar { it.uppercase() }): Peer =
        runBlocking { Peer.register(url, username, displayName) }.also { peers += it }

    /**
     * Signs [username] up as the app's own user, through the app's AuthRepository (ServiceLocator), and
     * opens its socket unless [connect] is false.
     */
    fun signIn(username: String, displayName: String = username.replaceFirstChar { it.uppercase() }, connect: Boolean = true): User = offMain {
        ServiceLocator.auth.register(username, displayName, "$username@example.org", Peer.PASSWORD, acceptedTerms = true)
    }.also { if (connect) ServiceLocator.chats.start() }

    /** Makes the app's user and [peer] friends on the server and opens their chat through the app. */
    fun chatWith(peer: Peer): Conversation = runBlocking {
        store.tx { makeFriends(ServiceLocator.auth.currentUser.value!!.id, peer.user.id) }
        ServiceLocator.chats.openWith(peer.user.id)
    }

    /** [peer] asks the app's user [username] to be friends, and the app accepts through its FriendRepository. */
    suspend fun befriend(peer: Peer, username: String) {
        peer.call(HttpMethod.Post, "/api/friends/requests", peer.json.encodeToString(AddFriendRequest.serializer(), AddFriendRequest(username)))
        ServiceLocator.friends.refresh()
        ServiceLocator.friends.accept(ServiceLocator.friends.requests.value.single().id)
    }

    /** Opens the app's socket (ChatRepository.start) and waits until the server has it. */
    fun connectApp() {
        ServiceLocator.chats.start()
        ComposeScreen.waitUntil { store.hub.isOnline(ServiceLocator.auth.currentUser.value!!.id) }
    }
}

/**
 * Runs [block] on an IO thread while the main looper keeps running: an app coroutine on
 * Dispatchers.Main that holds the DataStore (its first read) would deadlock a runBlocking there.
 */
fun <T> offMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    ComposeScreen.waitUntil(30_000) { job.isCompleted }
    return runBlocking { job.await() }
}
