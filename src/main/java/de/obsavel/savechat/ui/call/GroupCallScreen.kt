/*
 * Draws a group call from a GroupCallState: Idle draws nothing, Ringing draws a full-screen
 * overlay with decline and join, and InCall draws a tile grid with header and controls. Joining
 * first asks for permissions, and the launcher's result decides whether groups.accept or
 * groups.decline runs. While in call, several StateFlows are collected and recomposed on every
 * change: peers, mute, camera, local video, speaking level and warning from
 * ServiceLocator.groupCalls, the audio route from ServiceLocator.calls, the current user, and
 * picture-in-picture. Tiles are built from the local user followed by the sorted peers and laid
 * out in one or two columns. In picture-in-picture the header and controls are hidden and only the
 * grid stays.
 */
package de.obsavel.savechat.ui.call

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.AudioRoute
import de.obsavel.savechat.data.call.GroupCallState
import de.obsavel.savechat.ui.components.Avatar
import kotlinx.coroutines.delay
import org.webrtc.VideoTrack

/** Group-call screens: ringing overlay + multi-peer in-call grid. */
@Composable
fun GroupCallScreen(state: GroupCallState) {
    // Every call action on this screen goes through this controller: accept, decline, leave, mute,
    // camera and camera switch.
    val groups = ServiceLocator.groupCalls
    // Collected so that the title, avatar and fallback member names update when the conversation
    // list changes.
    val convList by ServiceLocator.chats.conversations.collectAsState()
    // Idle returns before anything is emitted. Both other states carry the conversation id used to
    // find the title and avatar.
    val convId = when (state) { is GroupCallState.Ringing -> state.conversationId; is GroupCallState.InCall -> state.conversationId; GroupCallState.Idle -> return }
    val conv = convList.firstOrNull { it.id == convId }
    // Uses the fixed group label when the conversation is not in the list yet or has no peer
    // display name.
    val title = conv?.peer?.displayName ?: "Gruppe"
    val avatar = ServiceLocator.api.mediaUrl(conv?.peer?.avatarUrl)
    // The cast cannot fail here, because Idle has already returned and Ringing is handled by the
    // first branch.
    val video = if (state is GroupCallState.Ringing) state.video else (state as GroupCallState.InCall).video

    // Only RECORD_AUDIO decides the outcome. A denied CAMERA on a video call still accepts, and a
    // denied microphone declines the call instead of leaving it ringing.
    val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants[Manifest.permission.RECORD_AUDIO] == true) groups.accept() else groups.decline()
    }

    if (state is GroupCallState.Ringing) {
        // Keyed on groups so the click lambda keeps the same instance across recompositions of the
        // ringing overlay.
        val decline = remember(groups) { { groups.decline() } }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            CallBackdrop(avatar)
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(54.dp)); SpeakingAvatar(title, avatar, true, 0f)
                Spacer(Modifier.height(24.dp))
                Text(title, color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(
                    "${state.callerName} ruft an · ${if (state.video) "Gruppen-Videoanruf" else "Gruppenanruf"}",
                    color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center
                )
                // The weighted spacer takes the remaining height and pushes the action row to the
                // bottom of the screen.
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 32.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    BigAction(HangUpRed, R.drawable.ic_call_end, "Ablehnen", onClick = decline)
                    // Joining never calls accept directly. It launches the permission request, and
                    // the callback above performs accept or decline. Video calls also request
                    // CAMERA.
                    BigAction(AcceptGreen, if (state.video) R.drawable.ic_videocall else R.drawable.ic_call,
                        "Beitreten", accent = true,
                        onClick = { perms.launch(if (state.video) arrayOf(Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)) })
                }
            }
        }
        // Stops here so the in-call state collection and layout below are never composed for a
        // ringing call.
        return
    }

    // ---- in call ----
    val st = state as GroupCallState.InCall
    val peers by groups.peers.collectAsState()
    val muted by groups.muted.collectAsState()
    val camOn by groups.cameraOn.collectAsState()
    val local by groups.localVideo.collectAsState()
    val myLevel by groups.myLevel.collectAsState()
    val warning by groups.warning.collectAsState()
    val route by ServiceLocator.calls.route.collectAsState()
    val availableRoutes by ServiceLocator.calls.routes.collectAsState()
    val me by ServiceLocator.auth.currentUser.collectAsState()
    val pip by ServiceLocator.inPictureInPicture.collectAsState()
    var showRoutePicker by remember { mutableStateOf(false) }
    // The remember is keyed on st.since, so the counter starts again at zero when a different call
    // start time arrives.
    var elapsed by remember(st.since) { mutableIntStateOf(0) }
    LaunchedEffect(st.since) {
        // Whole seconds since the call start, e.g. a start 65 500 ms ago gives 65. The loop ends
        // only when the effect leaves composition or st.since changes, and delay suspends between
        // ticks.
        while (true) { elapsed = ((System.currentTimeMillis() - st.since) / 1000).toInt(); delay(1_000) }
    }

    // Tiles: local self-view + each peer.
    data class Tile(val id: String, val name: String, val avatar: String?, val track: VideoTrack?,
                    val level: Float, val connecting: Boolean, val mirror: Boolean)
    val tiles = buildList {
        /**
         * The local tile always comes first, has id "me" and is mirrored. It shows video only when
         * a local track exists and the camera is on. Its level is forced to 0 while muted, so it
         * never gets the speaking border.
         */
        add(Tile("me", "Du", me?.avatarUrl, if (local != null && camOn) local else null, if (muted) 0f else myLevel, false, true))
        /**
         * Peers are ordered by display name, and peers without a loaded user sort first as null. A
         * name falls back from the user's display name to the conversation's member name, then to
         * an ellipsis. A peer that is not connected is marked as connecting.
         */
        peers.values.sortedBy { it.user?.displayName }.forEach { peer ->
            add(Tile(peer.userId, peer.user?.displayName ?: conv?.memberName(peer.userId) ?: "…", peer.user?.avatarUrl,
                peer.video, peer.level, !peer.connected, false))
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF0E1116)), contentAlignment = Alignment.TopStart) {
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // In picture-in-picture the header and the warning banner are omitted so the small window
        // shows only tiles.
        if (!pip) {
            // header
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(title, null, avatar, 36)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        when {
                            // A blank callId shows the connecting text and no peers shows the
                            // waiting text. Otherwise the duration and participant count are
                            // shown, and the count includes self, so 3 peers give "4 dabei".
                            st.callId.isBlank() -> "Verbinde …"
                            peers.isEmpty() -> "Warte auf andere …"
                            else -> "${formatDuration(elapsed)} · ${peers.size + 1} dabei"
                        },
                        color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall
                    )
                }
                Icon(painterResource(R.drawable.ic_lock), null, Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.5f))
            }
            // The banner is drawn only while a warning is present. It is centred within the outer
            // column.
            warning?.let { Text(it, modifier = Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.4f)).padding(horizontal = 12.dp, vertical = 6.dp), color = Color.White, style = MaterialTheme.typography.bodySmall) }
        }

        // grid of tiles
        val columns = if (tiles.size <= 2) 1 else 2
        // Takes all height left after the header and controls. One or two tiles stack in a single
        // column, while three or more use two columns, so 5 tiles form rows of 2, 2 and 1.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Every row is weighted equally, so the rows split the grid height evenly whatever
            // their tile count.
            tiles.chunked(columns).forEach { row ->
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { t ->
                        val active = t.level > 0.02f
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color(0xFF1C2230))
                                .border(if (active) 3.dp else 0.dp, if (active) AcceptGreen else Color.Transparent, RoundedCornerShape(18.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            if (t.track != null) {
                                // overlay is true only for the local self-view. For peers it is
                                // always false.
                                VideoView(t.track, Modifier.fillMaxSize(), mirror = t.mirror, overlay = t.id == "me")
                            } else {
                                // Without a video track the avatar is shown instead. It is drawn
                                // larger when there are at most two tiles, matching the
                                // single-column layout.
                                Avatar(t.name, null, ServiceLocator.api.mediaUrl(t.avatar), size = if (tiles.size <= 2) 110 else 72)
                            }
                            Text(
                                t.name + (if (t.connecting) " · verbindet …" else ""),
                                color = Color.White,
                                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 8.dp, vertical = 3.dp),
                                style = MaterialTheme.typography.labelMedium
                            )
                            // The mute icon appears only on the local tile, because peer tiles
                            // carry no mute state.
                            if (t.id == "me" && muted) {
                                Icon(painterResource(R.drawable.ic_mic_off), "Stumm", Modifier.align(Alignment.TopEnd).padding(8.dp).size(20.dp), tint = Color.White)
                            }
                        }
                    }
                    // Fills the gap in a short last row so a lone tile keeps half width. With 3
                    // tiles, the second row holds one peer plus this spacer.
                    if (row.size < columns) Spacer(Modifier.weight(1f))
                }
            }
        }

        // controls
        if (!pip) {
            Row(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 6.dp, bottom = 20.dp)
                    .clip(RoundedCornerShape(32.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box {
                    // With more than two available routes the button shows the current route's
                    // label and opens the picker. Otherwise it toggles the speaker under a fixed
                    // label. It is highlighted whenever the route is not the earpiece.
                    ControlButton(routeIcon(route), if (availableRoutes.size > 2) route.label else "Lautspr.",
                        active = route != AudioRoute.EARPIECE) {
                        if (availableRoutes.size > 2) showRoutePicker = true else ServiceLocator.calls.toggleSpeaker()
                    }
                    // Placed in the same Box as the button so the menu is anchored to it.
                    // Dismissing or picking a route closes it.
                    DropdownMenu(expanded = showRoutePicker, onDismissRequest = { showRoutePicker = false }) {
                        // Every available route is listed, and a check mark appears next to the
                        // one currently in use.
                        availableRoutes.forEach { r ->
                            DropdownMenuItem(
                                text = { Text(r.label) },
                                onClick = { ServiceLocator.calls.selectRoute(r); showRoutePicker = false },
                                leadingIcon = { Icon(painterResource(routeIcon(r)), null, Modifier.size(20.dp)) },
                                trailingIcon = { if (r == route) Icon(painterResource(R.drawable.ic_check), null, Modifier.size(18.dp)) }
                            )
                        }
                    }
                }
                // Camera controls depend on whether the call was started as video, not on whether
                // the camera is currently on.
                if (video) {
                    // Highlighted while the camera is off, mirroring how the mute button is
                    // highlighted while muted.
                    ControlButton(if (camOn) R.drawable.ic_videocall else R.drawable.ic_videocam_off, "Kamera", active = !camOn) { groups.toggleCamera() }
                    ControlButton(R.drawable.ic_flip_camera, "Drehen", active = false) { groups.switchCamera() }
                }
                ControlButton(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic, "Stumm", active = muted) { groups.toggleMute() }
                // Hanging up calls leave on the group controller. The screen itself changes only
                // when the collected state moves away from InCall.
                FilledIconButton(
                    onClick = { groups.leave() }, modifier = Modifier.size(56.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = HangUpRed, contentColor = Color.White),
                    content = ComposableSingletonsGroupCallScreen.`lambda$831488772`,
                )
            }
        }
    }
    }
}
