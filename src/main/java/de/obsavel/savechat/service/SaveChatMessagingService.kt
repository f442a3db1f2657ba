/*
 * Handles incoming Firebase push messages and sends each payload, by its "type" field, to a
 * notification helper or an in-app refresh. A payload is acted on only while a session token is
 * stored. Chat messages, incoming calls and missed calls go through private handlers. These
 * handlers check foreground state, open chats, the socket connection and the current call state
 * before showing anything. New push tokens are passed to PushTokens, and payloads with an unknown
 * or missing type are ignored.
 */
package de.obsavel.savechat.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import de.obsavel.savechat.core.ConnectionKeeper
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.call.GroupCallState
import de.obsavel.savechat.data.push.PushTokens
import de.obsavel.savechat.notify.CallNotifications
import de.obsavel.savechat.notify.ChatNotifications

import kotlinx.coroutines.runBlocking

class SaveChatMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { PushTokens.send(token) }

    override fun onMessageReceived(message: RemoteMessage) {
        // runBlocking holds the callback thread until the stored token is read. A null or blank
        // token drops every push, including dismiss messages.
        val token = runBlocking { ServiceLocator.prefs.currentToken() }
        if (token.isNullOrBlank()) return
        val data = message.data
        when (data["type"]) {
            "birthday" -> ChatNotifications.showSimple(
                this, "bday${data["userId"]}", data["title"] ?: "Geburtstag", data["body"] ?: "",
            )
            "event_reminder" -> ChatNotifications.showEventReminder(
                this,
                data["eventId"].orEmpty(),
                data["conversationId"],
                data["title"] ?: "Termin",
                data["body"].orEmpty(),
            )
            "message_reminder" -> ChatNotifications.showReminder(
                this,
                data["reminderId"].orEmpty(),
                data["conversationId"].orEmpty(),
                data["messageId"].orEmpty(),
                data["body"].orEmpty(),
            )
            "announcement" -> {
                // While the app is in the foreground, no announcement notification is shown and
                // the announcement list is refreshed instead.
                if (!ServiceLocator.appInForeground) ChatNotifications.showAnnouncement(
                    this,
                    data["id"].orEmpty(),
                    data["title"] ?: "SentChat",
                    data["body"].orEmpty(),
                ) else ServiceLocator.announcements.refresh()
            }
            "message" -> handleMessage(data)
            "dismiss" -> data["conversationId"]?.let { ChatNotifications.clear(this, it) }
            "incoming_call", "incoming_group_call" -> handleIncomingCall(data)
            "call_dismiss" -> data["callId"]?.let { CallNotifications.clear(this, it) }
            "missed_call" -> handleMissedCall(data)
        }
    }

    private fun handleMessage(data: Map<String, String>) {
        // A payload without conversationId is ignored.
        val conversationId = data["conversationId"] ?: return
        // Any one of these suppresses the notification: the app is in the foreground, this
        // conversation is open, or the chat socket is connected.
        if (ServiceLocator.appInForeground || ServiceLocator.chats.isOpen(conversationId)
            || ServiceLocator.chats.socket.connected.value
        ) return
        // In group payloads, senderName and senderAvatar describe the group, while groupSender and
        // groupSenderAvatar describe the person. The shown name falls back from groupSender to
        // senderName, then title, then a fixed text; a blank groupSender counts as missing.
        ChatNotifications.showMessage(
            context = this,
            conversationId = conversationId,
            messageId = data["messageId"],
            senderId = data["senderId"].orEmpty(),
            senderName = data["groupSender"].takeIf { !it.isNullOrBlank() }
                ?: data["senderName"] ?: data["title"] ?: "Neue Nachricht",
            avatarUrl = ServiceLocator.api.mediaUrl(
                (if (data["isGroup"] == "true") data["groupSenderAvatar"] else data["senderAvatar"])
                    ?.takeIf { it.isNotBlank() }),
            text = ChatNotifications.previewText(
                data["kind"], data["text"] ?: data["body"] ?: "", data["viewOnce"] == "true",
            ),
            sentAt = data["sentAt"]?.toLongOrNull() ?: System.currentTimeMillis(),
            groupTitle = if (data["isGroup"] == "true") data["senderName"] else null,
            groupAvatarUrl = ServiceLocator.api.mediaUrl(
                data["senderAvatar"].takeIf { data["isGroup"] == "true" && !it.isNullOrBlank() }),
            imageUrl = data["mediaId"]?.takeIf { it.isNotBlank() }?.let { ServiceLocator.api.mediaUrl(it) },
        )
    }

    private fun handleMissedCall(data: Map<String, String>) {
        // The incoming-call notification is cleared first, even when the app is in the foreground.
        data["callId"]?.let { CallNotifications.clear(this, it) }
        if (ServiceLocator.appInForeground) return
        CallNotifications.showMissed(this, data["senderName"] ?: "Unbekannt", data["video"] == "true")
    }

    private fun handleIncomingCall(data: Map<String, String>) {
        val callId = data["callId"] ?: return
        // A missing or unparsable expiresAt defaults to 30 seconds from now. A push whose expiry
        // is already reached or past is dropped entirely, which also skips ConnectionKeeper.
        val expiresAt = data["expiresAt"]?.toLongOrNull() ?: (System.currentTimeMillis() + 30_000)
        if (expiresAt <= System.currentTimeMillis()) return
        val idle = ServiceLocator.calls.state.value == CallState.Idle
            && ServiceLocator.groupCalls.state.value == GroupCallState.Idle
        // Benachrichtigung nur, wenn die App im Hintergrund ist und kein Anruf läuft.
        if (!ServiceLocator.appInForeground && idle) {
            val name = data["senderName"] ?: "Unbekannt"
            val groupTitle = data["groupTitle"]
            // For example, name "A" and groupTitle "Team" give "A · Team".
            val from = if (groupTitle != null) "$name · $groupTitle" else name
            CallNotifications.showIncoming(this, callId, from, data["video"] == "true", expiresAt)
        }
        // This runs for every unexpired call push, whether or not a notification was shown.
        ConnectionKeeper.onIncomingCallPush()
    }
}
