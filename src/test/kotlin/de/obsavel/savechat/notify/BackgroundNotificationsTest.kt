package de.obsavel.savechat.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.SaveChatApp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Socket frames while the app is in the background become notifications (BackgroundNotifications),
 * and their actions go through the manifest's receivers to the server.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundNotificationsTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<SaveChatApp>()
    private val nm = app.getSystemService(NotificationManager::class.java)

    /**
     * Reads the live NotificationManager each time, so callers see updates and cancellations.
     */
    private fun shown(): List<Notification> = nm.activeNotifications.map { it.notification }
    /**
     * Null-safe so a missing notification or empty text yields null instead of throwing.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Before
    fun inTheBackground() {
        // Runs before each test so every frame below counts as arriving while the app is in the
        // background.
        ServiceLocator.appInForeground = false
    }

    @Test
    fun aMessageNotificationRepliesAndMarksReadOnTheServer() {
        val anna = server.signIn("anna", connect = false)
        val bert = server.peer("bert")
        val chat = server.chatWith(bert)
        server.connectApp()

        runBlocking { bert.call(HttpMethod.Post, "/api/conversations/${chat.id}/messages", """{"text":"Hallo Anna"}""") }
        // A chat notification is found by its shortcut id, which equals the conversation id. Its
        // dynamic shortcut carries the sender's display name.
        waitUntil { shown().any { it.shortcutId == chat.id } }
        assertEquals("Bert", ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == chat.id }.shortLabel)

        // Action 0 is the reply action carrying a RemoteInput.
        val reply = NotificationCompat.getAction(shown().single { it.shortcutId == chat.id }, 0)!!
        val answer = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs!!, answer, Bundle().apply { putCharSequence(ChatNotifications.KEY_REPLY_TEXT, " Danke! ") })
        reply.actionIntent!!.send(app, 0, answer)
        waitUntil { server.store.tx { convs[chat.id]!!.messages.any { it.m.senderId == anna.id && it.m.text == "Danke!" } } }
        // After the reply is sent, the same notification is updated with Anna's answer appended to
        // its MessagingStyle.
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown().single { it.shortcutId == chat.id })!!
        assertEquals(listOf("Hallo Anna", "Danke!"), style.messages.map { it.text })

        runBlocking { bert.call(HttpMethod.Post, "/api/conversations/${chat.id}/messages", """{"text":"Kommst du?"}""") }
        // A second unread message raises the notification's number to 2.
        waitUntil { shown().any { it.shortcutId == chat.id && it.number == 2 } }
        // Action 1 marks the chat as read; it is sent without extras.
        NotificationCompat.getAction(shown().single { it.shortcutId == chat.id }, 1)!!.actionIntent!!.send()
        // Read means every message not sent by Anna lists her in readBy; the notification is then
        // removed.
        waitUntil { server.store.tx { convs[chat.id]!!.messages.all { it.m.senderId == anna.id || anna.id in it.readBy } } }
        assertEquals(emptyList<Notification>(), shown().filter { it.shortcutId == chat.id })

        // A reminder frame is shown as well.
        val asked = server.store.tx { convs[chat.id]!!.messages.last().m.id }
        // The reminder is set for the current time, so its frame arrives during the test.
        runBlocking { ServiceLocator.api.remindMessage(asked, System.currentTimeMillis()) }
        waitUntil { shown().any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Erinnerung" } }
        assertEquals("Kommst du?", text(shown().single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Erinnerung" }))
    }

    @Test
    fun declineOnTheRingingNotificationRejectsTheCall() {
        val anna = server.signIn("anna", connect = false)
        val bert = server.peer("bert")
        server.chatWith(bert)
        server.connectApp()

        // A call offer from Bert's own socket reaches Anna's connected app as a frame; "v=0" is
        // the smallest SDP body the frame carries.
        runBlocking { bert.connect(); bert.send(SocketFrame("call_offer", to = anna.id, callId = "c1", sdp = "v=0")) }
        waitUntil { shown().any { it.category == Notification.CATEGORY_CALL } }
        val ringing = shown().single { it.category == Notification.CATEGORY_CALL }
        @Suppress("DEPRECATION")
        (ringing.extras.getParcelable<PendingIntent>(Notification.EXTRA_DECLINE_INTENT))!!.send()

        // Declining reaches the server, which marks the call "abgelehnt" and forwards call_reject
        // to Bert. Then the local call state returns to Idle and the ringing notification goes.
        waitUntil { server.store.tx { calls.single { it.callId == "c1" }.status } == "abgelehnt" }
        runBlocking { bert.await("call_reject") { it.callId == "c1" } }
        waitUntil { ServiceLocator.calls.state.value == CallState.Idle }
        assertEquals(emptyList<Notification>(), shown().filter { it.category == Notification.CATEGORY_CALL })
    }
}
