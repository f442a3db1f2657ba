/*
 * Mirrors the app's own call state into Android Telecom through a self-managed phone account.
 * start stores the application context, registers the account, then collects the combined call
 * state and integration setting on the main dispatcher. It asks Telecom to add incoming calls or
 * place outgoing ones, and disconnects every tracked connection when the call goes idle or the
 * setting is off. Connections come back in through created, answer and removed, which share the
 * connections map and the enabled flag. start must run first, because app is lateinit and the
 * other methods read it.
 */
package de.obsavel.savechat.data.call

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

import androidx.core.content.ContextCompat

import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Verbindet SentChats eigenen Anrufzustand mit Android-Telecom.
 */
object TelecomBridge {

    private const val TAG = "TelecomBridge"
    /**
     * Together with the connection service component this id forms the handle, which registration,
     * incoming and outgoing requests all rebuild, so changing it makes Telecom see a different
     * account.
     */
    private const val ACCOUNT_ID = "sentchat-calls"

    private lateinit var app: Context
    /**
     * Holds one connection per call id, and incoming and outgoing are skipped when the id is
     * already present.
     */
    internal val connections = ConcurrentHashMap<String, SentChatConnection>()

    /** Systemintegration an/aus (aus den Einstellungen). */
    @Volatile
    private var enabled = true

    /**
     * Yields null when the service is unavailable, and callers then skip the Telecom step
     * entirely.
     */
    private fun telecom(): TelecomManager? =
        app.getSystemService(TelecomManager::class.java)

    internal fun phoneAccountHandle(): PhoneAccountHandle = PhoneAccountHandle(
        ComponentName(app, SentChatConnectionService::class.java),
        ACCOUNT_ID,
    )

    /** Registriert SentChat als Anrufkonto und beobachtet den Anrufzustand. */
    fun start(context: Context) {
        app = context.applicationContext
        register()
        // combine re-emits when either flow changes, so toggling the setting replays the current
        // call state; the containsKey checks keep that replay from reporting the same call to
        // Telecom twice.
        ServiceLocator.appScope.launch(Dispatchers.Main) {
            combine(ServiceLocator.calls.state, ServiceLocator.prefs.callSystemIntegration) { call, on ->
                call to on
            }.collect { (call, on) ->
                enabled = on
                // While the setting is off, each emission ends all connections with LOCAL and
                // skips the state handling.
                if (!on) {
                    endAll(DisconnectCause.LOCAL)
                    return@collect
                }
                when (call) {
                    is CallState.Incoming -> if (!connections.containsKey(call.callId)) incoming(call)
                    is CallState.Outgoing -> if (!connections.containsKey(call.callId)) outgoing(call)
                    is CallState.Active -> connections[call.callId]?.let {
                        // A connection already active or on hold is left alone, so a repeated
                        // Active emission does not pull a held call back to active.
                        if (it.state != Connection.STATE_ACTIVE &&
                            it.state != Connection.STATE_HOLDING) it.setActive()
                    }
                    // Ends every connection with a cause mapped from the last end reason, for
                    // example "besetzt" gives REJECTED and an unknown or null reason gives LOCAL.
                    CallState.Idle -> endAll(
                        causeFor(ServiceLocator.calls.lastEndReason.value),
                    )
                }
            }
        }
    }

    private fun register() {
        // Any failure while building or registering is only logged, so start still goes on to
        // observe the call state.
        runCatching {
            val account = PhoneAccount.builder(phoneAccountHandle(), "SentChat")
                .setCapabilities(
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                        PhoneAccount.CAPABILITY_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING,
                )
                .setShortDescription("SentChat-Anrufe")
                .setSupportedUriSchemes(listOf("sentchat"))
                .setIcon(Icon.createWithResource(app, R.mipmap.ic_launcher))
                .build()
            telecom()?.registerPhoneAccount(account)
        }.onFailure { Log.w(TAG, "Konto nicht registriert", it) }
    }

    /**
     * Packs call id, display name and video flag under the EXTRA_ keys declared at the end of this
     * object; incoming and outgoing requests both nest this bundle as their call extras.
     */
    private fun extras(callId: String, name: String, video: Boolean) = Bundle().apply {
        putString(EXTRA_CALL_ID, callId)
        putString(EXTRA_NAME, name)
        putBoolean(EXTRA_VIDEO, video)
    }

    private fun incoming(call: CallState.Incoming) {
        val tm = telecom() ?: return
        runCatching {
            // This return leaves incoming itself, not just the runCatching block, so a refused
            // call is dropped without a log entry.
            if (!tm.isIncomingCallPermitted(phoneAccountHandle())) return
            val bundle = Bundle().apply {
                putBundle(
                    TelecomManager.EXTRA_INCOMING_CALL_EXTRAS,
                    extras(call.callId, call.peer?.displayName ?: "SentChat", call.video),
                )
                // The peer id becomes the scheme-specific part of a sentchat URI, the scheme the
                // account declares as supported.
                putParcelable(
                    TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("sentchat", call.peerId, null),
                )
                if (call.video) {
                    putInt(
                        TelecomManager.EXTRA_INCOMING_VIDEO_STATE,
                        VideoProfile.STATE_BIDIRECTIONAL,
                    )
                }
            }
            tm.addNewIncomingCall(phoneAccountHandle(), bundle)
        }.onFailure { Log.w(TAG, "Eingehender Anruf nicht gemeldet", it) }
    }

    private fun outgoing(call: CallState.Outgoing) {
        val tm = telecom() ?: return
        runCatching {
            if (!tm.isOutgoingCallPermitted(phoneAccountHandle())) return
            val address = Uri.fromParts("sentchat", call.peerId, null)
            val bundle = Bundle().apply {
                // A self-managed account must name its handle here, otherwise placeCall cannot
                // route the call to this account.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle())
                putBundle(
                    TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS,
                    extras(call.callId, call.peer?.displayName ?: "SentChat", call.video),
                )
                if (call.video) {
                    putInt(
                        TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                        VideoProfile.STATE_BIDIRECTIONAL,
                    )
                }
            }
            tm.placeCall(address, bundle)
        }.onFailure { Log.w(TAG, "Ausgehender Anruf nicht gemeldet", it) }
    }

    /** Übersetzt den App-Endgrund in einen Telecom-Disconnect-Grund. */
    private fun causeFor(reason: String?): Int = when (reason) {
        "abgelehnt", "besetzt" -> DisconnectCause.REJECTED
        "nicht_erreichbar", "nicht_stoeren" -> DisconnectCause.REMOTE
        "technischer_fehler", "verbindung_weg" -> DisconnectCause.ERROR
        else -> DisconnectCause.LOCAL
    }

    /**
     * Each connection is disconnected and destroyed in its own runCatching, so one failure does
     * not stop the rest, and the map is cleared afterwards in every case.
     */
    private fun endAll(causeCode: Int) {
        connections.values.forEach {
            runCatching {
                it.setDisconnected(DisconnectCause(causeCode))
                it.destroy()
            }
        }
        connections.clear()
    }

    /**
     * With integration off the connection is disconnected at once and never stored; otherwise it
     * is stored and made active only if the current Active state carries the same call id.
     */
    internal fun created(c: SentChatConnection) {
        if (!enabled) {
            c.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
            c.destroy()
            return
        }
        connections[c.callId] = c
        // Neue Verbindung an den aktuellen Anrufzustand angleichen.
        when (val state = ServiceLocator.calls.state.value) {
            is CallState.Active -> if (state.callId == c.callId) c.setActive()
            // The call ended before the connection arrived, so the entry is taken out again and
            // the connection ends with LOCAL; Incoming and Outgoing states leave it pending.
            CallState.Idle -> {
                connections.remove(c.callId)
                c.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
                c.destroy()
            }
            else -> Unit
        }
    }

    internal fun removed(c: SentChatConnection) {
        // The two-argument remove drops the entry only if it still maps to this exact connection,
        // so a stale connection cannot evict a newer one with the same call id.
        connections.remove(c.callId, c)
    }

    /** Annahme über Telecom: direkt annehmen, sonst die App in den Vordergrund holen. */
    internal fun answer(c: SentChatConnection) {
        val micOk = ContextCompat.checkSelfPermission(
            app,
            android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // Accepts directly only with microphone permission and while the state is still Incoming;
        // otherwise it opens MainActivity, where NEW_TASK is needed to start from a non-activity
        // context and SINGLE_TOP reuses an instance already on top.
        if (micOk && ServiceLocator.calls.state.value is CallState.Incoming) {
            ServiceLocator.calls.accept()
        } else {
            runCatching {
                app.startActivity(
                    Intent(app, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
                )
            }
        }
    }

    /**
     * As const vals these keys can be read without touching the lateinit context.
     */
    const val EXTRA_CALL_ID = "de.obsavel.savechat.CALL_ID"
    const val EXTRA_NAME = "de.obsavel.savechat.NAME"
    const val EXTRA_VIDEO = "de.obsavel.savechat.VIDEO"
}
