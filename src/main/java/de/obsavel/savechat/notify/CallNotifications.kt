/*
 * Keeps at most one incoming call notification, and posts missed calls under a separate id. The
 * incoming state lives in shownCallId and shownUntil and is guarded by the object's lock through
 * the synchronized methods. A bounded set of finished call ids keeps a cleared call from ringing
 * again. showIncoming builds Open, Accept and Decline pending intents that carry the call id, so
 * MainActivity or CallActionReceiver can match the call. The receiver uses isShowing to check a
 * call and clear to drop it.
 */
package de.obsavel.savechat.notify

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.R

/**
 * Shows the incoming and missed call notifications.
 */
object CallNotifications {

    /**
     * Fixed ids: every incoming call reuses ID, so posting or cancelling always targets the single
     * incoming slot.
     */
    private const val ID = 3
    private const val MISSED_ID = 4

    /**
     * Upper bound for ringing: an expiry 60 s ahead still times out after 45 s.
     */
    private const val RING_MS = 45_000L
    /**
     * Id of the call bound to the incoming notification, or null; it is set only after notify
     * returns.
     */
    private var shownCallId: String? = null
    /**
     * Wall-clock end of the current ring; once this time has passed, the notification counts as
     * stale even if shownCallId is still set.
     */
    private var shownUntil: Long = 0L
    /**
     * Insertion-ordered, so clear can evict the oldest id once the set grows past 32.
     */
    private val finished = LinkedHashSet<String>()

    @Synchronized fun showIncoming(
        context: Context,
        callId: String,
        callerName: String,
        video: Boolean,
        expiresAt: Long = System.currentTimeMillis() + RING_MS,
    ) {
        val now = System.currentTimeMillis()
        // A call that already ended locally is never shown again.
        if (callId in finished) return
        // A duplicate push for the call already showing leaves the notification as it is.
        if (callId == shownCallId) return
        // Only one incoming call is bound to the notification. Never
        // replace another call's Accept/Decline target just because a second
        // push arrived. An earlier call that has already expired is stale.
        if (shownCallId != null && shownUntil > now) return
        // Remaining ring time, capped at RING_MS: expiresAt = now + 10_000 gives 10 s, while an
        // expiresAt already past gives a value of zero or less, and nothing is shown.
        val ringMillis = (expiresAt - now).coerceAtMost(RING_MS)
        if (ringMillis <= 0L) return
        val caller = Person.Builder().setName(callerName).setImportant(true).build()
        val openIntent = openApp(context, 1, ACTION_OPEN, callId)
        val acceptIntent = openApp(context, 2, ACTION_ACCEPT, callId)
        val declineIntent = decline(context, callId)

        val builder = NotificationCompat.Builder(context, "savechat_calls")
            .setSmallIcon(if (video) R.drawable.ic_videocall else R.drawable.ic_call)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(ringMillis)
            .setContentIntent(openIntent)

        // Full-screen intent; on Android 14+ the user may have revoked it.
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()) {
            builder.setFullScreenIntent(openIntent, true)
        }

        if (Build.VERSION.SDK_INT >= 31) {
            // System call UI with the answer and reject buttons.
            builder.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, acceptIntent)
            )
        } else {
            builder
                .setContentTitle(if (video) "Eingehender Videoanruf" else "Eingehender Anruf")
                .setContentText(callerName)
                .addAction(R.drawable.ic_call, "Annehmen", acceptIntent)
                .addAction(R.drawable.ic_call, "Ablehnen", declineIntent)
        }

        // State is recorded only after notify returns, so a thrown failure marks no call as
        // showing and a later push can try again.
        runCatching {
            NotificationManagerCompat.from(context).notify(ID, builder.build())
            shownCallId = callId
            shownUntil = now + ringMillis
        }
    }

    /**
     * Not synchronized and touches none of the incoming state; the content intent has no action or
     * call id, so it only opens the app.
     */
    fun showMissed(context: Context, callerName: String, video: Boolean) {
        val notification = NotificationCompat.Builder(context, "savechat_calls")
            .setSmallIcon(if (video) R.drawable.ic_videocall else R.drawable.ic_call)
            .setContentTitle(if (video) "Verpasster Videoanruf" else "Verpasster Anruf")
            .setContentText(callerName)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 4))
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(MISSED_ID, notification) }
    }

    @Synchronized fun clear(context: Context, callId: String) {
        // Keep a bounded set of recently finished calls so a delayed
        // duplicate event for the same call cannot ring again.
        finished.add(callId)
        // Evicts the oldest inserted id; adding an id that is already present does not move it.
        if (finished.size > 32) finished.remove(finished.first())
        // Clearing a different call only records it as finished and leaves the current
        // notification in place.
        if (callId != shownCallId) return
        shownCallId = null
        shownUntil = 0L
        runCatching { NotificationManagerCompat.from(context).cancel(ID) }
    }

    /**
     * False once shownUntil has passed, so the receiver ignores a Decline tap on an expired
     * notification.
     */
    @Synchronized fun isShowing(callId: String) =
        callId == shownCallId && shownUntil > System.currentTimeMillis()

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top is reused rather than
     * stacked.
     */
    private fun openApp(
        context: Context,
        requestCode: Int,
        action: String? = null,
        callId: String? = null,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        intent.action = action
        // The data uri holds the call id and the action, so intents for different calls differ in
        // their data and FLAG_UPDATE_CURRENT updates only the one for this call.
        callId?.let {
            // make intent unique.
            intent.data = Uri.fromParts("savechat-call", it, action)
            intent.putExtra(EXTRA_CALL_ID, it)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Sent as a broadcast to CallActionReceiver with request code 3, and its data uri is keyed by
     * the call id like the activity intents.
     */
    private fun decline(context: Context, callId: String): PendingIntent {
        val intent = Intent(context, CallActionReceiver::class.java)
            .setAction(ACTION_DECLINE)
            .setData(Uri.fromParts("savechat-call", callId, ACTION_DECLINE))
            .putExtra(EXTRA_CALL_ID, callId)
        return PendingIntent.getBroadcast(
            context,
            3,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    const val ACTION_OPEN = "de.obsavel.savechat.CALL_OPEN"
    const val ACTION_ACCEPT = "de.obsavel.savechat.CALL_ACCEPT"
    const val ACTION_DECLINE = "de.obsavel.savechat.CALL_DECLINE"
    const val EXTRA_CALL_ID = "de.obsavel.savechat.EXTRA_CALL_ID"
}
