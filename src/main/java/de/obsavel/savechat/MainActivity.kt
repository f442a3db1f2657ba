/*
 * MainActivity is the app's single activity. It turns each incoming intent (deep links, share
 * intents, call-notification actions) into pending values on ServiceLocator, and it raises a
 * ringing call above the lock screen, answering it once permissions allow. It hosts the Compose
 * tree: the nav host, the lock overlay, the one-to-one and group call overlays, and the update
 * dialog. The same tree starts and stops CallService and switches the volume stream from the two
 * call-state flows. It also enters picture-in-picture while video is showing and reports
 * foreground and background changes in onStart and onStop.
 */
package de.obsavel.savechat

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import de.obsavel.savechat.core.ConnectionKeeper
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.call.GroupCallState
import de.obsavel.savechat.data.push.PushTokens
import de.obsavel.savechat.notify.BackgroundNotifications
import de.obsavel.savechat.notify.CallNotifications
import de.obsavel.savechat.notify.awaitRingingCall
import de.obsavel.savechat.notify.ringingCall
import de.obsavel.savechat.service.CallService
import de.obsavel.savechat.ui.call.CallScreen
import de.obsavel.savechat.ui.call.GroupCallScreen
import de.obsavel.savechat.ui.lock.AppLock
import de.obsavel.savechat.ui.lock.AppLockOverlay
import de.obsavel.savechat.ui.navigation.SaveChatNavHost
import de.obsavel.savechat.ui.share.SharedContent
import de.obsavel.savechat.ui.theme.BrandBlue
import de.obsavel.savechat.ui.theme.SaveChatTheme
import de.obsavel.savechat.ui.theme.ThemeMode
import de.obsavel.savechat.ui.update.UpdateDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** Call waiting to be accepted once the runtime permissions come back. */
    private var awaitingCallPermission: String? = null

    /** Our own screen-on attempts on incoming call-pushes race each other; only the newest may clear it. */
    private var callLaunch: Job? = null

    /**
     * Only the microphone grant decides whether the call is answered, so a video call is still
     * answered when the camera is denied. The pending id is cleared before answering, so a
     * repeated result cannot answer twice.
     */
    private val callPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // If no call was waiting for permissions, the result is ignored.
        val callId = awaitingCallPermission ?: return@registerForActivityResult
        awaitingCallPermission = null
        if (hasMicrophonePermission) answerCall(callId)
    }

    /**
     * The grant is re-read on every access, so it reflects what the user just chose in the dialog.
     */
    private val hasMicrophonePermission
        get() = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Looks the id up in both the one-to-one and group states. It does nothing once the call is no
     * longer ringing, and it routes accept to the group or one-to-one manager according to
     * call.group.
     */
    private fun answerCall(callId: String) {
        val call = ringingCall(callId, ServiceLocator.calls.state.value, ServiceLocator.groupCalls.state.value) ?: return
        if (call.group) ServiceLocator.groupCalls.accept(callId) else ServiceLocator.calls.accept(callId)
    }

    /**
     * Lets the activity be shown above the lock screen and turn the display on while
     * a call-push has woken us.
     */
    private fun showCallOnLockScreen(enabled: Boolean) {
        // API 27 and up uses the activity methods, while older versions toggle window flags. Both
        // paths honour enabled == false, so the same call undoes the effect.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(enabled)
            setTurnScreenOn(enabled)
        } else if (enabled) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    /**
     * Brings a ringing call from its notification on screen, also above the lock screen.
     * "Accept" then answers the call, but only once the activity is resumed.
     */
    private fun openIncomingCall(intent: Intent?) {
        // Only the two call actions open a call, and only CALL_ACCEPT also answers it. For
        // example, CALL_OPEN shows the call screen and leaves the call ringing.
        val wantsOpen = intent?.action == "de.obsavel.savechat.CALL_OPEN" ||
            intent?.action == "de.obsavel.savechat.CALL_ACCEPT"
        val accept = intent?.action == "de.obsavel.savechat.CALL_ACCEPT"
        // Intents without a call id, such as deep links or shares, leave here before anything
        // changes.
        val callId = intent?.getStringExtra("de.obsavel.savechat.EXTRA_CALL_ID") ?: return
        // A notification that is no longer showing means the call has already ended or been
        // handled, so a stale tap is ignored.
        if (!wantsOpen || !CallNotifications.isShowing(callId)) return

        // A new call-push supersedes the previous one.
        callLaunch?.cancel()
        ConnectionKeeper.onIncomingCallPush()
        // The coroutine is tied to lifecycleScope, so destroying the activity cancels it and still
        // runs the finally block.
        callLaunch = lifecycleScope.launch {
            showCallOnLockScreen(true)
            try {
                // If the call never shows up as ringing, the launch returns and the finally block
                // removes the lock-screen flags again.
                val call = awaitRingingCall(callId) ?: return@launch
                if (accept) {
                    // Suspends until the activity is resumed, so the permission dialog and the
                    // accept happen with the activity in front.
                    lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
                    // The caller may hang up while we wait for RESUMED — don't answer a dead call.
                    if (!CallNotifications.isShowing(callId) ||
                        ringingCall(callId, ServiceLocator.calls.state.value, ServiceLocator.groupCalls.state.value) == null
                    ) {
                        return@launch
                    }
                    // A video call also needs the camera, and every permission in the array is
                    // requested together if any one is missing.
                    val needed = if (call.video) {
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                    } else {
                        arrayOf(Manifest.permission.RECORD_AUDIO)
                    }
                    if (needed.any {
                            ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED
                        }
                    ) {
                        // Ask first; the permission callback answers the call.
                        awaitingCallPermission = callId
                        callPermissions.launch(needed)
                    } else {
                        answerCall(callId)
                    }
                }
                // Keep the screen on for as long as the call lasts.
                combine(ServiceLocator.calls.state, ServiceLocator.groupCalls.state) { p, g ->
                    ringingCall(callId, p, g) != null ||
                        (p as? CallState.Active)?.callId == callId ||
                        (g as? GroupCallState.InCall)?.callId == callId
                }.first { !it }
            } finally {
                // Runs when the combine wait ends, after an early return, or on cancellation by a
                // newer push. The combine wait ends once the id is neither ringing nor
                // Active/InCall in either flow, for example after ringing, then Active, then Idle.
                // That is the point where the call stops being shown above the lock screen.
                showCallOnLockScreen(false)
            }
        }
    }

    // Deep links: savechat://chat/<id>?m=<message>, sentchat://join/<token> and https://…/join/<token>
    private fun rememberChatFromIntent(intent: Intent?) {
        val uri: Uri? = intent?.data
        // Extras win over the URI, and the URI is used only when it has the savechat scheme and
        // the chat host.
        val conversationId = intent?.getStringExtra("conversationId")
            ?: uri?.takeIf { it.scheme == "savechat" && it.host == "chat" }?.lastPathSegment
        // isHierarchical guards getQueryParameter, which throws on opaque URIs.
        val messageId = intent?.getStringExtra("messageId") ?: uri?.takeIf { it.isHierarchical }?.getQueryParameter("m")
        if (!conversationId.isNullOrBlank()) {
            ServiceLocator.pendingChat.value =
                if (!messageId.isNullOrBlank()) "$conversationId|$messageId" else conversationId
        }
        val invite: String? = when {
            uri?.scheme == "sentchat" && uri.host == "join" -> uri.lastPathSegment
            uri?.scheme == "https" && uri.pathSegments.firstOrNull() == "join" ->
                uri.pathSegments.getOrNull(1)
            else -> null
        }
        // A blank or missing invite leaves any earlier pending invite untouched.
        if (!invite.isNullOrBlank()) ServiceLocator.pendingInvite.value = invite

        // ACTION_SEND / _MULTIPLE: handle content shared into the app.
        if (intent != null) when (intent.action) {
            // A single share is stored if it carries either a stream or non-blank text.
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (stream != null || !text.isNullOrBlank()) {
                    ServiceLocator.pendingShare.value = SharedContent(text, listOfNotNull(stream))
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val streams = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty().take(10)
                if (streams.isNotEmpty()) {
                    ServiceLocator.pendingShare.value =
                        SharedContent(intent.getStringExtra(Intent.EXTRA_TEXT), streams)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the launch intent.
        setIntent(intent)
        rememberChatFromIntent(intent)
        openIncomingCall(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including recreation, with the intent the activity
        // currently holds.
        rememberChatFromIntent(intent)
        openIncomingCall(intent)
        // The flows are shared eagerly with placeholder start values (dark theme, no accent,
        // logged out) until the real values arrive.
        val themeFlow = ServiceLocator.prefs.themeMode.stateIn(
            lifecycleScope, SharingStarted.Eagerly, ThemeMode.DARK,
        )
        val accentFlow = ServiceLocator.prefs.accentColor.stateIn(
            lifecycleScope, SharingStarted.Eagerly, null,
        )
        val loggedInFlow = ServiceLocator.auth.isLoggedIn.stateIn(
            lifecycleScope, SharingStarted.Eagerly, false,
        )
        setContent {
            val mode by themeFlow.collectAsState()
            val accentLong by accentFlow.collectAsState()
            val loggedIn by loggedInFlow.collectAsState()
            // Nach dem Login Benachrichtigungen erlauben lassen und Push-Token registrieren.
            val ctx = LocalContext.current
            // The result is ignored, so a declined notification permission changes nothing here.
            val notifPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { }
            // Keyed on loggedIn, so it runs on the first composition and again each time login
            // turns true. Each run asks for notifications on API 33+ and registers the push token.
            LaunchedEffect(loggedIn) {
                if (loggedIn) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    PushTokens.register()
                }
            }
            // Persistenter CallService für Gruppenanrufe (analog zum 1:1-Anruf).
            val callState by ServiceLocator.calls.state.collectAsState()
            val groupCallState by ServiceLocator.groupCalls.state.collectAsState()
            // This effect and the callState effect below each stop CallService only when the other
            // kind of call is idle. Together they keep the service running while either call
            // lasts, for example when a group call ends during an Active one-to-one call.
            LaunchedEffect(groupCallState) {
                val inGroupCall = groupCallState is GroupCallState.InCall
                if (inGroupCall) {
                    CallService.start(ctx)
                    volumeControlStream = AudioManager.STREAM_VOICE_CALL
                } else {
                    // Nur stoppen, wenn auch kein 1:1-Anruf läuft.
                    if (callState == CallState.Idle) CallService.stop(ctx)
                    if (callState == CallState.Idle) {
                        volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
                    }
                }
            }
            // App-Update prüfen, sobald eingeloggt.
            val update by ServiceLocator.updates.state.collectAsState()
            // Each switch of loggedIn to true triggers one update check.
            LaunchedEffect(loggedIn) { if (loggedIn) ServiceLocator.updates.check() }
            // Persistenten Audio-Service nur während eines aktiven Anrufs laufen lassen.
            LaunchedEffect(callState) {
                // Only Outgoing and Active start the service. Any other state stops it, unless a
                // group call is in progress.
                when (callState) {
                    is CallState.Outgoing, is CallState.Active -> CallService.start(ctx)
                    else -> if (groupCallState !is GroupCallState.InCall) CallService.stop(ctx)
                }
                // Every non-Idle state, including ringing, routes the volume keys to the
                // voice-call stream.
                volumeControlStream = if (callState == CallState.Idle) {
                    AudioManager.USE_DEFAULT_STREAM_TYPE
                } else {
                    AudioManager.STREAM_VOICE_CALL
                }
            }
            // A stored accent is turned into a Color, and when none is stored the theme falls back
            // to BrandBlue.
            SaveChatTheme(mode, accent = accentLong?.let { Color(it) } ?: BrandBlue) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    SaveChatNavHost()
                    // Surface stacks its children, so the call overlays and the update dialog
                    // composed after this are drawn above the lock overlay.
                    AppLockOverlay()
                    // Call overlay: full-screen over the current screen while a call is not Idle.
                    // Remember the last non-Idle call state so the exit animation has content to fade out.
                    var lastCallState by remember { mutableStateOf<CallState>(CallState.Idle) }
                    // Only non-Idle states are remembered, so lastCallState holds the call that
                    // was last on screen.
                    LaunchedEffect(callState) { if (callState != CallState.Idle) lastCallState = callState }
                    AnimatedVisibility(
                        visible = callState != CallState.Idle,
                        enter = fadeIn(tween(250)) + slideInVertically(tween(300)) { it / 5 },
                        exit = fadeOut(tween(200)),
                    ) {
                        // While the exit animation fades out, callState is already Idle, so the
                        // remembered state keeps the screen from going empty.
                        CallScreen(if (callState != CallState.Idle) callState else lastCallState)
                    }
                    // Gruppenanruf-Vollbild-Overlay.
                    AnimatedVisibility(
                        visible = groupCallState != GroupCallState.Idle,
                        enter = fadeIn(tween(250)) + slideInVertically(tween(300)) { it / 5 },
                        exit = fadeOut(tween(200)),
                    ) {
                        GroupCallScreen(groupCallState)
                    }
                    // Hinweis auf verfügbare App-Updates.
                    UpdateDialog(update)
                }
            }
        }
    }

    /**
     * Called when the user leaves the app, for example with the Home button.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enter picture-in-picture only while a call is showing video.
        val callState = ServiceLocator.calls.state.value
        val groupCallState = ServiceLocator.groupCalls.state.value
        // A one-to-one call also needs a remote video frame to be present, while a group call only
        // checks its video flag.
        val videoActive =
            (callState is CallState.Active && callState.video && ServiceLocator.calls.remoteVideo.value != null) ||
            (groupCallState is GroupCallState.InCall && groupCallState.video)
        if (videoActive) {
            // Any exception from entering picture-in-picture, for example where the mode is not
            // available, is dropped.
            runCatching {
                // A 9:16 portrait window.
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build(),
                )
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Publishes the mode through ServiceLocator so that composables can follow it.
        ServiceLocator.inPictureInPicture.value = isInPictureInPictureMode
    }

    override fun onStart() {
        super.onStart()
        // The foreground flag is set before the keepers are told about the change.
        ServiceLocator.appInForeground = true
        ConnectionKeeper.onForeground()
        // The friends refresh launched next runs in appScope rather than lifecycleScope, so
        // stopping the activity does not cancel it.
        AppLock.onForeground()
        // Freundesliste nachladen; Fehler werden ignoriert.
        ServiceLocator.appScope.launch { runCatching { ServiceLocator.friends.refresh() } }
    }

    override fun onStop() {
        // This mirrors onStart and runs before super.onStop, with the foreground flag cleared
        // first.
        ServiceLocator.appInForeground = false
        BackgroundNotifications.showRinging(applicationContext)
        ConnectionKeeper.onBackground()
        AppLock.onBackground()
        super.onStop()
    }
}
