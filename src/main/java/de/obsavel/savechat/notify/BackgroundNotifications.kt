/*
 * Bridges app-wide call and chat flows to system notifications. start launches three collectors in
 * the shared app scope on the main dispatcher. The first merges direct and group call state into
 * one ringing call id. The second forwards reminder frames from the chat socket. The third builds
 * message notifications while the app is backgrounded. showRinging reads the current call state
 * values directly, so it reflects whatever is ringing when it is called; each call to start
 * launches another set of collectors.
 */
package de.obsavel.savechat.notify

import android.content.Context
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.call.GroupCallState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Turns ringing calls, reminders and incoming messages into system notifications.
 */
object BackgroundNotifications {
    /** Start observing; ringing calls and messages are shown only while the app is backgrounded. */
    fun start(context: Context) {
        // The application context is captured so the long-lived collectors hold no shorter-lived
        // context.
        val ctx = context.applicationContext
        val main = Dispatchers.Main

        ServiceLocator.appScope.launch(main) {
            // The ring notification of the previous call is cleared as soon as the
            // ringing call changes or stops ringing.
            var ringingCallId: String? = null
            // combine emits whenever either flow changes, and a direct incoming call wins over a
            // group ring: direct "a" plus group "b" yields "a", and neither yields null.
            combine(
                ServiceLocator.calls.state, ServiceLocator.groupCalls.state,
            ) { call, group ->
                (call as? CallState.Incoming)?.callId ?: (group as? GroupCallState.Ringing)?.callId
            }.collect { id ->
                ringingCallId?.takeIf { it != id }?.let { CallNotifications.clear(ctx, it) }
                // The id is stored after clearing, so the next emission is compared with this
                // call; an unchanged id is not cleared, but it is shown again if backgrounded.
                ringingCallId = id
                if (id != null && !ServiceLocator.appInForeground) showRinging(ctx)
            }
        }

        ServiceLocator.appScope.launch(main) {
            // Reminders are shown even in the foreground, unlike calls and messages; null fields
            // become empty strings, and the frame's call id serves as the key.
            ServiceLocator.chats.socket.frames.collect { frame ->
                if (frame.type != "reminder") return@collect
                ChatNotifications.showReminder(
                    ctx,
                    key = frame.callId ?: "",
                    conversationId = frame.conversationId ?: "",
                    messageId = frame.messageId ?: "",
                    text = frame.text ?: "",
                )
            }
        }

        ServiceLocator.appScope.launch(main) {
            ServiceLocator.chats.incoming.collect { (conversation, message) ->
                if (ServiceLocator.appInForeground) return@collect
                // A null conversation makes isGroup false, so the name falls back to "Neue
                // Nachricht" and no avatar lookup succeeds.
                val peer = conversation?.peer
                val isGroup = conversation?.isGroup == true
                // The sender is looked up among the members only to get the group avatar; a
                // non-member yields null.
                val sender = conversation?.members
                    ?.firstOrNull { it.user.id == message.senderId }?.user
                ChatNotifications.showMessage(
                    ctx,
                    conversationId = message.conversationId,
                    messageId = message.id,
                    senderId = message.senderId,
                    senderName = if (isGroup) conversation.memberName(message.senderId)
                        else (peer?.displayName ?: "Neue Nachricht"),
                    avatarUrl = ServiceLocator.api.mediaUrl(
                        if (isGroup) sender?.avatarUrl else peer?.avatarUrl),
                    text = ChatNotifications.previewText(
                        message.kind, message.text, message.viewOnce, message.mediaName),
                    sentAt = message.sentAt,
                    groupTitle = if (isGroup) peer?.displayName else null,
                    groupAvatarUrl = if (isGroup) ServiceLocator.api.mediaUrl(peer?.avatarUrl) else null,
                    // Only plain images get a picture preview; view-once and expiring ones don't.
                    imageUrl = message.mediaId
                        ?.takeIf { message.kind == "image" && !message.viewOnce && message.expiresAt == 0L }
                        ?.let { ServiceLocator.api.mediaUrl(it) },
                )
            }
        }
    }

    fun showRinging(context: Context) {
        val direct = ServiceLocator.calls.state.value as? CallState.Incoming
        // The early return keeps a group ring from replacing a ringing direct call.
        if (direct != null) {
            CallNotifications.showIncoming(context, direct.callId,
                direct.peer?.displayName ?: "Unbekannt", direct.video, direct.ringUntil)
            return
        }
        val group = ServiceLocator.groupCalls.state.value as? GroupCallState.Ringing ?: return
        // The title becomes "caller · group name", falling back to "Gruppe" when the conversation
        // is not in the current list.
        val groupName = ServiceLocator.chats.conversations.value
            .firstOrNull { it.id == group.conversationId }?.peer?.displayName
        CallNotifications.showIncoming(
            context, group.callId,
            "${group.callerName} · ${groupName ?: "Gruppe"}", group.video, group.ringUntil)
    }

}
