/*
 * Draws a one-to-one call from a CallState: Idle draws nothing, Incoming draws the ringing
 * overlay with decline and accept, Outgoing and Active draw the peer (or the peer's video), the
 * call status and the controls. Accepting and turning video on first ask for their permissions.
 * The helpers below the screen (colours, buttons, backdrop, avatar ring, video view, route icon
 * and duration) are shared with GroupCallScreen.
 */
package de.obsavel.savechat.ui.call

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.AudioRoute
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.ui.components.Avatar
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Grün der Annehmen- und Sprechanzeige. */
val AcceptGreen = Color(0xFF2FBF71)

/** Rot des Auflegen-Knopfs. */
val HangUpRed = Color(0xFFE5484D)

/** Vollbild des 1:1-Anrufs: Klingeln, Wählen und Gespräch, bei Videoanrufen mit Bild. */
@Composable
fun CallScreen(state: CallState) {
    val calls = ServiceLocator.calls
    // Idle returns before anything is drawn; every other state names the peer.
    val peer = when (state) {
        is CallState.Incoming -> state.peer
        is CallState.Outgoing -> state.peer
        is CallState.Active -> state.peer
        CallState.Idle -> return
    }
    val name = peer?.displayName ?: "Unbekannt"
    val avatar = ServiceLocator.api.mediaUrl(peer?.avatarUrl)
    val video = when (state) {
        is CallState.Incoming -> state.video
        is CallState.Outgoing -> state.video
        is CallState.Active -> state.video
        CallState.Idle -> false
    }

    // Only the microphone decides: a denied camera still answers a video call, a denied microphone
    // leaves the call ringing.
    val answer = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants[Manifest.permission.RECORD_AUDIO] == true) calls.accept((state as? CallState.Incoming)?.callId)
    }
    // Turning the camera on in an audio call needs the camera permission first.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) calls.upgradeToVideo()
    }

    if (state is CallState.Incoming) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            CallBackdrop(avatar)
            Column(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(54.dp)); SpeakingAvatar(name, avatar, true, 0f)
                Spacer(Modifier.height(24.dp))
                Text(name, color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(if (video) "Eingehender Videoanruf" else "Eingehender Anruf", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth().padding(bottom = 32.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    BigAction(HangUpRed, R.drawable.ic_call_end, "Ablehnen") { calls.reject(state.callId) }
                    BigAction(AcceptGreen, if (video) R.drawable.ic_videocall else R.drawable.ic_call, "Annehmen", accent = true) {
                        answer.launch(if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
                    }
                }
            }
        }
        return
    }

    // ---- outgoing and active ----
    val muted by calls.muted.collectAsState()
    val camOn by calls.cameraOn.collectAsState()
    val local by calls.localVideo.collectAsState()
    val remote by calls.remoteVideo.collectAsState()
    val remoteActive by calls.remoteVideoActive.collectAsState()
    val remoteCameraOff by calls.remoteCameraOff.collectAsState()
    val front by calls.frontCamera.collectAsState()
    val route by calls.route.collectAsState()
    val availableRoutes by calls.routes.collectAsState()
    val reconnecting by calls.reconnecting.collectAsState()
    val warning by calls.warning.collectAsState()
    val health by calls.audioHealth.collectAsState()
    val pip by ServiceLocator.inPictureInPicture.collectAsState()
    var showRoutePicker by remember { mutableStateOf(false) }
    val since = (state as? CallState.Active)?.since
    var elapsed by remember(since) { mutableIntStateOf(0) }
    LaunchedEffect(since) {
        if (since != null) while (true) { elapsed = ((System.currentTimeMillis() - since) / 1000).toInt(); delay(1_000) }
    }
    val showRemote = video && remote != null && remoteActive && !remoteCameraOff

    // A video call hides the system bars; leaving the call (or video) shows them again.
    val view = LocalView.current
    DisposableEffect(video) {
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        if (video) controller?.hide(WindowInsetsCompat.Type.systemBars())
        SystemBarsRestoreEffect(controller)
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF0E1116)), contentAlignment = Alignment.TopStart) {
        if (showRemote) {
            VideoView(remote!!, Modifier.fillMaxSize(), mirror = false, overlay = false)
        } else {
            CallBackdrop(avatar)
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                SpeakingAvatar(name, avatar, state is CallState.Outgoing, health.speakerLevel)
            }
        }
        // Darkens the edges so the texts and controls stay readable over the video.
        AnimatedVisibility(visible = showRemote, enter = fadeIn(), exit = fadeOut(), content = ComposableSingletonsCallScreen.`lambda$1143658804`)

        if (!pip) {
            Column(
                Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.systemBars).padding(top = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(name, color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                val status = when {
                    state is CallState.Outgoing -> if (video) "Videoanruf · Klingelt …" else "Klingelt …"
                    reconnecting -> "Verbindung wird wiederhergestellt …"
                    video && remoteCameraOff -> "${formatDuration(elapsed)} · Kamera aus"
                    else -> formatDuration(elapsed)
                }
                AnimatedContent(targetState = status, label = "status", content = ComposableSingletonsCallScreen.`lambda$419729490`)
                (warning ?: health.problem)?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Color.White, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.4f)).padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
        }

        // Own camera image in the corner, mirrored for the front camera.
        local?.takeIf { camOn }?.let {
            VideoView(it, Modifier.align(Alignment.TopEnd).windowInsetsPadding(WindowInsets.systemBars).padding(16.dp)
                .size(width = 110.dp, height = 160.dp).clip(RoundedCornerShape(16.dp)), mirror = front, overlay = true)
        }

        if (!pip) {
            Row(
                Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.systemBars).padding(bottom = 28.dp)
                    .clip(RoundedCornerShape(32.dp)).background(Color.White.copy(alpha = 0.12f)).padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    // More than two routes open the picker; otherwise the button toggles the speaker.
                    ControlButton(routeIcon(route), if (availableRoutes.size > 2) route.label else "Lautspr.", active = route != AudioRoute.EARPIECE) {
                        if (availableRoutes.size > 2) showRoutePicker = true else calls.toggleSpeaker()
                    }
                    DropdownMenu(expanded = showRoutePicker, onDismissRequest = { showRoutePicker = false }) {
                        availableRoutes.forEach { r ->
                            DropdownMenuItem(
                                text = { Text(r.label) },
                                onClick = { calls.selectRoute(r); showRoutePicker = false },
                                leadingIcon = { Icon(painterResource(routeIcon(r)), null, Modifier.size(20.dp)) },
                                trailingIcon = { if (r == route) Icon(painterResource(R.drawable.ic_check), null, Modifier.size(18.dp)) },
                            )
                        }
                    }
                }
                ControlButton(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic, "Stumm", active = muted, onClick = ToggleMuteAction(calls))
                // Camera controls only in a running call: an audio call offers to turn video on.
                if (state is CallState.Active) {
                    if (local == null) {
                        ControlButton(R.drawable.ic_videocall, "Video", active = false) { camera.launch(Manifest.permission.CAMERA) }
                    } else {
                        ControlButton(if (camOn) R.drawable.ic_videocall else R.drawable.ic_videocam_off, "Kamera", active = !camOn) { calls.toggleCamera() }
                        if (camOn) ControlButton(R.drawable.ic_flip_camera, "Drehen", active = false, onClick = SwitchCameraAction(calls))
                    }
                }
                FilledIconButton(
                    onClick = HangUpAction(calls), modifier = Modifier.size(56.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = HangUpRed, contentColor = Color.White),
                    content = ComposableSingletonsCallScreen.`lambda$1960149429`,
                )
            }
        }
    }
}

/** Großer runder Knopf mit Beschriftung für Annehmen/Ablehnen; [accent] macht ihn größer. */
@Composable
fun BigAction(color: Color, icon: Int, label: String, accent: Boolean = false, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(if (accent) 80.dp else 72.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(painterResource(icon), label, Modifier.size(32.dp), tint = Color.White) }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelLarge)
    }
}

/** Runder Steuerknopf mit Beschriftung; [active] hebt ihn hell hervor. */
@Composable
fun ControlButton(icon: Int, label: String, active: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(if (active) Color.White else Color.White.copy(alpha = 0.16f)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(painterResource(icon), label, Modifier.size(22.dp), tint = if (active) Color.Black else Color.White) }
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelSmall)
    }
}

/** Dunkler Hintergrund mit dem unscharfen Profilbild der Gegenseite. */
@Composable
fun CallBackdrop(avatarUrl: String?) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1B2333), Color(0xFF0E1116))))) {
        if (avatarUrl != null) {
            AsyncImage(avatarUrl, null, Modifier.fillMaxSize().blur(40.dp).alpha(0.35f), contentScale = ContentScale.Crop)
        }
    }
}

/** Profilbild mit Ring: voll beim Klingeln, sonst wächst er mit dem Sprechpegel [level] (0..1). */
@Composable
fun SpeakingAvatar(name: String, avatarUrl: String?, ringing: Boolean, level: Float) {
    val l = if (ringing) 1f else level.coerceIn(0f, 1f)
    Box(contentAlignment = Alignment.Center) {
        Box(Modifier.size(150.dp).scale(1f + l * 0.2f).clip(CircleShape).background(AcceptGreen.copy(alpha = l * 0.3f)))
        Avatar(name, null, avatarUrl, 128)
    }
}

/** Zeigt eine Videospur; [overlay] kennzeichnet das eigene Kamerabild, das über dem Gegenbild liegt. */
@Composable
fun VideoView(track: VideoTrack, modifier: Modifier = Modifier, mirror: Boolean = false, overlay: Boolean = false) {
    // A new renderer per track, so a replaced track never draws into the old surface.
    key(track, overlay) {
        AndroidView(
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    init(ServiceLocator.calls.eglBase.eglBaseContext, null)
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                    setZOrderMediaOverlay(overlay)
                    track.addSink(this)
                }
            },
            modifier = modifier,
            onRelease = { runCatching { track.removeSink(it) }; it.release() },
            update = { it.setMirror(mirror) },
        )
    }
}

/** Symbol des Audioausgangs. */
fun routeIcon(route: AudioRoute): Int = when (route) {
    AudioRoute.EARPIECE -> R.drawable.ic_phone_ear
    AudioRoute.SPEAKER -> R.drawable.ic_volume_up
    AudioRoute.BLUETOOTH -> R.drawable.ic_bluetooth
    AudioRoute.HEADSET -> R.drawable.ic_headset
}

/** Gesprächsdauer aus Sekunden: 65 → "1:05", 3725 → "1:02:05". */
fun formatDuration(seconds: Int): String {
    val h = seconds / 3600
    val m = seconds / 60 % 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
