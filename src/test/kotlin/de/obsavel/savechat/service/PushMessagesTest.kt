package de.obsavel.savechat.service

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import de.obsavel.savechat.SaveChatApp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.push.PushTokens
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Pushes as Firebase would hand them to SaveChatMessagingService; the server's pushes come from Store.pushes. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<SaveChatApp>()
    /**
     * setupService creates the service and runs its onCreate, so it can be called directly like
     * Firebase would.
     */
    private val service = Robolectric.setupService(SaveChatMessagingService::class.java)
    private val nm = app.getSystemService(NotificationManager::class.java)

    /**
     * Calls onMessageReceived synchronously, so assertions right after a delivery see its effect.
     */
    private fun deliver(data: Map<String, String>) = service.onMessageReceived(RemoteMessage.Builder("savechat").setData(data).build())
    private fun shown(): List<Notification> = nm.activeNotifications.map { it.notification }
    private fun titled(title: String) = shown().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
    /**
     * Takes the newest recorded push of a type, so what is delivered is exactly what the server
     * would have sent.
     */
    private fun lastPush(type: String) = server.store.tx { pushes.last { it.data["type"] == type }.data }

    @Test
    fun aNewTokenGoesToTheServerAndFirebaseWithoutItsServersOnlyLogs() {
        val anna = server.signIn("anna")
        // The new token is sent to the server in the background; the wait ends once Anna's only
        // session holds exactly this token.
        service.onNewToken("push-anna")
        waitUntil { server.store.tx { sessions.values.single { it.userId == anna.id }.pushTokens } == setOf("push-anna") }

        // Android starts the manifest's providers before the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "de.obsavel.savechat.firebaseinitprovider")
        // Both calls fail without Firebase's servers; the test expects only logged messages,
        // compared by the text before the first colon.
        PushTokens.register()
        // unregister is a suspend call, run on the app scope and polled until done.
        val unregistered = ServiceLocator.appScope.async { PushTokens.unregister() }
        waitUntil { unregistered.isCompleted }
        val logged = ShadowLog.getLogsForTag("PushTokens").map { it.msg.substringBefore(':') }
        assertTrue(logged.toString(), logged.containsAll(listOf("Kein Push-Token", "Token nicht abgemeldet")))
    }

    @Test
    fun eachPushTypeShowsUpdatesOrClearsItsNotification() {
        // Before anyone is signed in, a push shows nothing.
        deliver(mapOf("type" to "birthday", "title" to "Geburtstag"))
        assertEquals("no session: pushes are ignored", emptyList<Notification>(), shown())

        val anna = server.signIn("anna", connect = false)
        service.onNewToken("push-anna")
        val bert = server.peer("bert")
        val chat = server.chatWith(bert)
        // Waits until the server ties the token to Anna's session so later pushes are recorded for
        // her.
        waitUntil { server.store.tx { sessions.values.any { "push-anna" in it.pushTokens } } }

        // A message while the app is in the background and its socket is off.
        runBlocking { bert.call(HttpMethod.Post, "/api/conversations/${chat.id}/messages", """{"text":"Hallo Anna"}""") }
        deliver(lastPush("message"))
        waitUntil { shown().any { it.shortcutId == chat.id } }
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown().single { it.shortcutId == chat.id })!!
        assertEquals("Hallo Anna", style.messages.single().text)
        assertEquals("Bert", style.messages.single().person?.name)
        // dismiss removes the chat notification for that conversation id at once.
        deliver(mapOf("type" to "dismiss", "conversationId" to chat.id))
        assertNull(shown().firstOrNull { it.shortcutId == chat.id })

        deliver(mapOf("type" to "birthday", "userId" to bert.user.id, "title" to "Bert hat Geburtstag", "body" to "Gratuliere!"))
        deliver(mapOf("type" to "event_reminder", "eventId" to "e1", "title" to "Grillen", "body" to "Morgen um 18 Uhr"))
        // A message reminder carries no title and is shown under the title "Erinnerung".
        deliver(mapOf("type" to "message_reminder", "reminderId" to "r1", "conversationId" to chat.id, "messageId" to "m1", "body" to "Hallo Anna"))
        deliver(mapOf("type" to "announcement", "id" to "a1", "title" to "Neu in SentChat", "body" to "Umfragen"))
        assertEquals("Gratuliere!", titled("Bert hat Geburtstag")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Morgen um 18 Uhr", titled("Grillen")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Hallo Anna", titled("Erinnerung")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Umfragen", titled("Neu in SentChat")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A call push rings only while unexpired, and wakes the socket so the call itself arrives.
        deliver(mapOf("type" to "incoming_call", "callId" to "alt", "senderName" to "Bert", "expiresAt" to "1"))
        assertNull(shown().firstOrNull { it.category == Notification.CATEGORY_CALL })
        // Anna's socket is off, so Bert's offer makes the server record an incoming_call push for
        // her instead.
        runBlocking { bert.connect(); bert.send(SocketFrame("call_offer", to = anna.id, callId = "c1", sdp = "v=0")) }
        waitUntil { server.store.tx { pushes.any { it.data["type"] == "incoming_call" } } }
        deliver(lastPush("incoming_call"))
        // A live ring push shows exactly one call notification and reconnects the app's socket, so
        // the offer itself can arrive.
        assertEquals(1, shown().count { it.category == Notification.CATEGORY_CALL })
        waitUntil { ServiceLocator.chats.socket.connected.value }
        deliver(mapOf("type" to "call_dismiss", "callId" to "c1"))
        assertNull(shown().firstOrNull { it.category == Notification.CATEGORY_CALL })

        // Bert hanging up unanswered makes the server record a missed_call push, shown titled
        // "Verpasster Anruf" with the caller's name as text.
        runBlocking { bert.send(SocketFrame("call_end", to = anna.id, callId = "c1")) }
        waitUntil { server.store.tx { pushes.any { it.data["type"] == "missed_call" } } }
        deliver(lastPush("missed_call"))
        assertEquals("Bert", titled("Verpasster Anruf")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
