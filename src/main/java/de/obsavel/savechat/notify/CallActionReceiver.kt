/*
 * Turns a tap on the call notification's Decline button into a decline of the matching call. It
 * acts only while CallNotifications still reports that call as showing, and clears the
 * notification first. It then holds the broadcast open with goAsync while a coroutine on the app
 * scope waits for the call to be ringing and declines it as a group or direct call.
 */
package de.obsavel.savechat.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.obsavel.savechat.core.ConnectionKeeper
import de.obsavel.savechat.core.ServiceLocator
import kotlinx.coroutines.launch

/**
 * Handles a decline from the call notification.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != CallNotifications.ACTION_DECLINE) return
        val callId = intent.getStringExtra(CallNotifications.EXTRA_CALL_ID) ?: return
        // A stale or already cleared notification is ignored, so a second tap cannot decline
        // again.
        if (!CallNotifications.isShowing(callId)) return
        CallNotifications.clear(context, callId)

        val pending = goAsync()
        // Bring the connection back, then decline once the call is known to
        // be ringing.
        ConnectionKeeper.onIncomingCallPush()
        ServiceLocator.appScope.launch {
            try {
                // If no matching ringing state appears before the lookup times out, nothing is
                // declined.
                val ringing = awaitRingingCall(callId) ?: return@launch
                if (ringing.group) ServiceLocator.groupCalls.decline(callId)
                else ServiceLocator.calls.reject(callId)
            } finally {
                // Runs on success, timeout or failure alike, so the pending broadcast is always
                // finished.
                pending.finish()
            }
        }
    }
}
