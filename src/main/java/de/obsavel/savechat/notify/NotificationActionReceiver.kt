/*
 * Handles the reply and mark-read actions of chat notifications. A broadcast without a
 * conversationId or an action is dropped. The notification is updated at once on the calling
 * thread. The network work then runs in an IO coroutine, and goAsync keeps the broadcast open
 * until finish is called in finally.
 */
package de.obsavel.savechat.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import de.obsavel.savechat.core.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Verarbeitet Antwort- und Gelesen-Aktionen aus Chat-Benachrichtigungen. */
class NotificationActionReceiver : BroadcastReceiver() {

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        val conversationId = intent.getStringExtra("conversationId") ?: return
        val app = context.applicationContext
        when (intent.action ?: return) {
            "de.obsavel.savechat.REPLY" -> {
                // A missing result or blank text yields an empty string, so "  " trims to "" and
                // nothing is sent.
                val replyText = RemoteInput
                    .getResultsFromIntent(intent)
                    ?.getCharSequence("reply_text")
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                if (replyText.isNotEmpty()) {
                    ChatNotifications.appendOwnReply(app, conversationId, replyText)
                    val pending = goAsync()
                    scope.launch {
                        try {
                            // Marking read runs only after send returns; if send throws, the catch
                            // skips it.
                            ServiceLocator.chats.send(conversationId, replyText)
                            ServiceLocator.chats.markReadFromNotification(conversationId)
                        } catch (t: Throwable) {
                            Log.w("NotificationAction", "Antwort nicht gesendet", t)
                        } finally {
                            pending.finish()
                        }
                    }
                }
            }
            "de.obsavel.savechat.MARK_READ" -> {
                // Unlike the reply path, the notification is cleared here rather than appended to.
                ChatNotifications.clear(app, conversationId)
                val pending = goAsync()
                scope.launch {
                    try {
                        ServiceLocator.chats.markReadFromNotification(conversationId)
                    } catch (t: Throwable) {
                        Log.w("NotificationAction", "Nicht als gelesen gemeldet", t)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}
