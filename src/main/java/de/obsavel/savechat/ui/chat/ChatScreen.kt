/*
 * Glue for a Compose chat screen: small functions read and write MutableState holders, turn
 * permission, picker and camera results into ChatViewModel calls, and set up disposable effects.
 * Camera capture works in two steps: the capture URI is stored as a string in a MutableState
 * before the launcher starts, and the result callback reads it back, hands it to pickMedia on
 * success and then passes null. Each effect is set up as a pair: adding FLAG_SECURE and calling
 * onVisible happen when the effect starts, and clearing the flag and calling onHidden happen in
 * onDispose.
 */
package de.obsavel.savechat.ui.chat

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.ActiveGroupCall
import de.obsavel.savechat.data.call.GroupCallState
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.GroupMember
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.MessageInfo
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.calendar.EventCard
import de.obsavel.savechat.ui.calendar.EventEditorDialog
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.FileTypeBadge
import de.obsavel.savechat.ui.components.MessageTicks
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.VideoPreview
import de.obsavel.savechat.ui.components.statusFor
import de.obsavel.savechat.ui.misc.formatDayHeader
import de.obsavel.savechat.ui.misc.formatLastSeen
import de.obsavel.savechat.ui.misc.formatMessageTime
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Ein geöffneter Chat: Kopf mit Suche und Anrufen, angepinnte Nachricht, Verlauf, Eingabe mit
 * Antwort, Bearbeiten, Erwähnungen, Anhängen und Sprachnachricht, dazu die Dialoge der Nachrichten.
 * [scrollToMessageId] springt nach dem Laden zu dieser Nachricht.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    conversationId: String,
    scrollToMessageId: String? = null,
    onBack: () -> Unit,
    onOpenGallery: () -> Unit = {},
    onOpenContact: (String) -> Unit = {},
    onOpenViewer: (String) -> Unit = {},
    onOpenGroupInfo: (String) -> Unit = {},
    vm: ChatViewModel = viewModel(
        key = "chat_$conversationId",
        factory = ChatViewModel.factory(conversationId, scrollToMessageId),
    ),
) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val activity = LocalActivity.current
    val clipboard = LocalClipboardManager.current
    val messages = vm.messages.collectAsState()
    val conversation = vm.conversation.collectAsState()
    val peer = vm.peer.collectAsState()
    val pinned = vm.pinned.collectAsState()
    val typing = vm.peerTyping.collectAsState()
    val myId = vm.myUserId.collectAsState()
    val myIdText = remember { derivedStateOf { myId.value.orEmpty() } }
    val draft = vm.draft.collectAsState()
    val replyingTo = vm.replyingTo.collectAsState()
    val editing = vm.editing.collectAsState()
    val pending = vm.pendingMedia.collectAsState()
    val viewOnce = vm.viewOnce.collectAsState()
    val hits = vm.searchResults.collectAsState()
    val hitList = remember { derivedStateOf { hits.value.orEmpty() } }
    val recording = vm.recording.collectAsState()
    val recordingSeconds = vm.recordingSeconds.collectAsState()
    val levels = vm.levels.collectAsState()
    val recordingPaused = vm.recordingPaused.collectAsState()
    val voiceDraft = vm.voiceDraft.collectAsState()
    val sendingMedia = vm.sendingMedia.collectAsState()
    val background = vm.chatBackground.collectAsState()
    val selecting = vm.selecting.collectAsState()
    val forwardTargets = vm.forwardTargets.collectAsState()
    val activeGroupCalls = ServiceLocator.groupCalls.active.collectAsState()

    val conv = conversation.value
    val isGroup = conv?.isGroup == true
    val remindFor = remember { mutableStateOf<Message?>(null) }
    val infoFor = remember { mutableStateOf<Message?>(null) }
    val forwarding = remember { mutableStateOf<Message?>(null) }
    val deleting = remember { mutableStateOf<Message?>(null) }
    val searchQuery = remember { mutableStateOf("") }
    val hitIndex = remember { mutableIntStateOf(0) }
    val hitId = remember { mutableStateOf<String?>(null) }
    val showHitList = remember { mutableStateOf(false) }
    val attachOpen = remember { mutableStateOf(false) }
    val capturingVideo = remember { mutableStateOf(false) }
    val eventDialogOpen = remember { mutableStateOf(false) }
    val pollDialogOpen = remember { mutableStateOf(false) }
    val pendingCameraUri = remember { newPendingCameraUriState() }
    val videoCall = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf<Pair<ActiveGroupCall, Boolean>?>(null) }
    val editingPhoto = remember { mutableStateOf<Uri?>(null) }
    val footerShown = remember { derivedStateOf { typing.value } }
    val playback = rememberAudioPlayback()
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val animatedIds = remember { HashSet<String>() }
    val openedAt = remember { System.currentTimeMillis() }

    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onLocationPermissionResult(vm, context, it)
    }
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onMicPermissionResult(vm, context, it)
    }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        onFilesPicked(vm, context, it)
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        onPhotoCaptured(pendingCameraUri, vm, it)
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) {
        onVideoCaptured(pendingCameraUri, vm, it)
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onCameraPermissionResult(context, capturingVideo, pendingCameraUri, captureVideo, takePicture, it)
    }
    val photosLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) {
        onMediaPicked(vm, it)
    }
    val callLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onCallPermissionResult(isGroup, conversationId, videoCall, peer, it)
    }
    val joinLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        joining.value?.let { onGroupCallPermissionResult(conversationId, it, granted) }
    }

    DisposableEffect(vm) { chatVisibilityEffect(vm, this) }
    val secure = conv?.screenshotsBlocked == true
    DisposableEffect(secure, activity) { secureWindowEffect(secure, activity, this) }
    LaunchedEffect(vm) { vm.notices.collect(SnackbarMessageCollector(snackbar)) }
    LaunchedEffect(vm) { vm.error.filterNotNull().collect(SecondarySnackbarMessageCollector(snackbar)) }
    LaunchedEffect(vm) { vm.jumpTo.collect(ScrollToMessageCollector(vm, listState)) }
    // Opened for one message (search, starred, notification): jump there once it is loaded;
    // otherwise follow the newest message (a load of older ones leaves the position).
    val jumped = remember { mutableStateOf(scrollToMessageId == null) }
    val followed = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(messages.value.lastOrNull()?.id, messages.value.size) {
        val list = messages.value
        if (!jumped.value) {
            val target = list.firstOrNull { it.id == scrollToMessageId } ?: return@LaunchedEffect
            jumped.value = true
            followed.value = list.last().id
            hitId.value = target.id
            vm.jumpTo(target)
        } else if (list.isNotEmpty() && list.last().id != followed.value) {
            followed.value = list.last().id
            listState.animateScrollToItem(list.lastIndex + if (footerShown.value) 1 else 0)
        }
    }

    Box(Modifier.fillMaxSize()) {
        val wallpaper = background.value
        if (wallpaper.isNullOrBlank()) {
            ScreenBackground {}
        } else {
            ScreenBackground {
                AsyncImage(File(wallpaper), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).imePadding()) {
            if (hits.value != null) {
                // Suchleiste mit Treffer-Navigation.
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { onCloseSearch(vm, searchQuery, hitId) }) { CloseSearchIcon(colors) }
                    TextField(
                        value = searchQuery.value,
                        onValueChange = { onSearchQueryChange(vm, searchQuery, it) },
                        placeholder = { SearchPlaceholder(colors) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                        ),
                    )
                    if (hitList.value.isNotEmpty()) {
                        Text(
                            "${chatScreenLambda52(hitIndex) + 1}/${hitList.value.size}",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    IconButton(onClick = { onOlderHit(hitIndex, vm, hitList, hitId, showHitList) }) { OlderHitIcon(colors) }
                    IconButton(onClick = { onNewerHit(hitIndex, vm, hitList, hitId, showHitList) }) { NewerHitIcon(colors) }
                    IconButton(onClick = { onToggleHitList(showHitList) }) { HitListIcon(colors, showHitList) }
                }
                if (chatScreenLambda55(showHitList)) {
                    SearchResultList(hitList.value, searchQuery.value, myId.value, {
                        onHitSelected(hitList.value, vm, hitList, hitIndex, hitId, showHitList, it)
                    })
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) { BackIcon(colors) }
                    val p = peer.value
                    Avatar(
                        name = p?.displayName,
                        url = ServiceLocator.api.mediaUrl(p?.avatarUrl),
                        size = 38,
                        modifier = Modifier.clickable {
                            onAvatarClick(isGroup, onOpenGroupInfo, conversationId, peer, onOpenContact)
                        },
                        online = !isGroup && p?.online == true,
                        showPresence = !isGroup,
                    )
                    Column(
                        Modifier.weight(1f).padding(horizontal = 10.dp).clickable {
                            onTitleClick(isGroup, onOpenGroupInfo, conversationId, peer, onOpenContact)
                        },
                    ) {
                        Text(
                            p?.displayName.orEmpty(),
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        val status = when {
                            typing.value -> "schreibt …"
                            isGroup -> conv?.members.orEmpty()
                                .sortedWith(SelfLastComparator { myIdText.value })
                                .joinToString(", ") { memberLabel(myIdText, it) }
                            p?.online == true -> "online"
                            p != null && p.showLastSeen && p.lastSeen > 0 -> formatLastSeen(p.lastSeen)
                            else -> ""
                        }
                        if (status.isNotEmpty()) {
                            Text(
                                status,
                                color = if (typing.value) colors.accent else colors.textSecondary,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    IconButton(onClick = { onOpenSearch(vm, searchQuery) }) { SearchIcon(colors) }
                    IconButton(onClick = { onAudioCall(callLauncher, videoCall) }) { CallIcon(colors) }
                    IconButton(onClick = { onVideoCall(callLauncher, videoCall) }) { VideoCallIcon(colors) }
                }
            }
            // Laufender Gruppenanruf in diesem Chat: beitreten.
            val running = activeGroupCallsOf(activeGroupCalls)[conversationId]
            if (isGroup && running != null) {
                Row(
                    Modifier.fillMaxWidth().background(colors.accent).padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Gruppenanruf läuft", color = Color.White, modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        val call = running to running.video
                        joining.value = call
                        requestGroupCallPermissions(joinLauncher, call)
                    }) { Text("Beitreten", color = Color.White) }
                }
            }
            pinned.value?.let { pin ->
                PinnedBanner(pin, onClick = { onPinClick(vm, pin) }, onUnpin = { onUnpin(vm) })
            }

            val mentionNames = remember(conv?.members) {
                conv?.members.orEmpty().associate { it.user.username.lowercase() to it.user.displayName }
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            ) {
                chatMessageList(messages, footerShown, { TypingBubble() }) { index, _ ->
                    MessageItemContent(
                        items = messages.value,
                        openedAt = openedAt,
                        animatedIds = animatedIds,
                        messages = { messages.value },
                        myId = { myIdText.value },
                        pinned = { pinned.value },
                        conv = { conversation.value },
                        isGroup = isGroup,
                        highlightQuery = if (hits.value != null) searchQuery.value else "",
                        currentHitId = { currentHitIdOf(hitId) },
                        mentionNames = mentionNames,
                        context = context,
                        playback = playback,
                        vm = vm,
                        onOpenImage = { onOpenViewer(it.id) },
                        clipboard = clipboard,
                        remindFor = remindFor,
                        infoFor = infoFor,
                        forwarding = forwarding,
                        deleting = deleting,
                        i = index,
                    )
                }
            }

            when {
                recording.value -> VoiceRecordingBar(
                    recordingSeconds.value,
                    levels.value,
                    recordingPaused.value,
                    onDiscard = CancelRecordingAction(vm),
                    onTogglePause = TogglePauseRecordingAction(vm),
                    onStop = StopRecordingForReviewAction(vm),
                    onSend = StopAndSendRecordingAction(vm),
                )
                voiceDraft.value != null -> VoiceDraftBar(
                    voiceDraft.value!!,
                    onDiscard = DiscardVoiceDraftAction(vm),
                    onSend = SendVoiceDraftAction(vm),
                )
                else -> Composer(
                    vm, conv, isGroup, draft, replyingTo, editing, sendingMedia, myIdText, colors,
                    voiceLauncher, photosLauncher, cameraLauncher, fileLauncher, locationLauncher,
                    attachOpen, capturingVideo, eventDialogOpen, pollDialogOpen, onOpenGallery,
                )
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }

    remindTargetOf(remindFor)?.let { RemindDialog(it) { closeRemindDialog(remindFor) } }
    infoTargetOf(infoFor)?.let { MessageInfoDialog(it) { closeInfoDialog(infoFor) } }
    deleteTargetOf(deleting)?.let { msg ->
        DeleteMessageDialog(
            msg,
            own = msg.senderId == myId.value,
            onDismiss = { closeDeleteDialog(deleting) },
            onForMe = { onDeleteForMe(vm, msg) },
            onForAll = { onDeleteForAll(vm, msg) },
        )
    }
    forwardTargetOf(forwarding)?.let { msg ->
        ForwardDialog(
            forwardTargets.value,
            onDismiss = { closeForwardDialog(forwarding) },
            onPick = { onForwardTargetPicked(vm, msg, it) },
        )
    }
    selecting.value?.let { msg ->
        SaveChatDialog(title = "Text auswählen", onDismiss = vm::exitSelection, onConfirm = vm::exitSelection, confirmText = "Fertig") {
            SelectionContainer { Text(msg.text, color = colors.textPrimary) }
        }
    }
    if (pollDialogOpen.value) CreatePollDialog(conversationId) { pollDialogOpen.closePollDialog() }
    if (eventDialogOpen.value) {
        EventEditorDialog(conversationId, null, LocalDate.now()) { eventDialogOpen.closeEventDialog() }
    }
    if (pending.value.isNotEmpty()) {
        SendPreview(
            uris = pending.value,
            sending = sendingMedia.value,
            onCancel = vm::cancelPending,
            onRemove = vm::removePending,
            onEdit = { editingPhoto.value = it },
            onSend = { caption, options -> onSendPending(vm, context, caption, options) },
        )
    }
    editingPhoto.value?.let { uri ->
        PhotoEditor(uri, onDone = { vm.replacePending(uri, it); editingPhoto.value = null }, onCancel = { editingPhoto.value = null })
    }
    viewOnce.value?.let { ViewOnceViewer(it, vm::closeViewOnce) }
}

/** Die Eingabezeile: Antwort- und Bearbeiten-Leiste, Erwähnungen, Anhängen, Backup, Text und Senden. */
@Composable
private fun Composer(
    vm: ChatViewModel,
    conv: Conversation?,
    isGroup: Boolean,
    draft: State<String>,
    replyingTo: State<Message?>,
    editing: State<Message?>,
    sending: State<Boolean>,
    myId: State<String>,
    c: SaveChatColors,
    voiceLauncher: ManagedActivityResultLauncher<String, Boolean>,
    photosLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    cameraLauncher: ManagedActivityResultLauncher<String, *>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    locationLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    attach: MutableState<Boolean>,
    capturingVideo: MutableState<Boolean>,
    eventDialogOpen: MutableState<Boolean>,
    pollDialogOpen: MutableState<Boolean>,
    onOpenGallery: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(c.surface)) {
        replyingTo.value?.let { target ->
            Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (target.senderId == myId.value) "Antwort an dich" else "Antwort an ${conv?.memberName(target.senderId).orEmpty()}",
                        color = c.accent,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(previewOf(target), color = c.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = CancelReplyAction(vm)) { ReplyCloseIcon(c) }
            }
        }
        editing.value?.let { target ->
            Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Nachricht bearbeiten", color = c.accent, style = MaterialTheme.typography.labelMedium)
                    Text(target.text, color = c.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = CancelEditAction(vm)) { EditCloseIcon(c) }
            }
        }
        // @-Erwähnung: Vorschläge, solange das letzte Wort mit "@" beginnt.
        val query = if (isGroup) Regex("@([A-Za-z0-9_]*)$").find(draftText(draft))?.groupValues?.get(1) else null
        if (query != null) {
            val matches = conv?.members.orEmpty().filter {
                it.user.id != myId.value && it.user.username.startsWith(query, ignoreCase = true)
            }
            Column(Modifier.fillMaxWidth().heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                if ("alle".startsWith(query, ignoreCase = true)) {
                    Text(
                        "@alle",
                        color = c.textPrimary,
                        modifier = Modifier.fillMaxWidth().clickable { mentionEveryone(vm, query, draft) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                matches.forEach { member ->
                    Text(
                        "${member.user.displayName} (@${member.user.username})",
                        color = c.textPrimary,
                        modifier = Modifier.fillMaxWidth().clickable { mentionMember(member, vm, query, draft) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                IconButton(onClick = { attach.openAttachMenu() }) { AttachButtonIcon(c, sending) }
                DropdownMenu(expanded = attach.attachMenuOpen, onDismissRequest = { attach.closeAttachMenu() }) {
                    DropdownMenuContent(
                        photosLauncher, cameraLauncher, fileLauncher, locationLauncher,
                        attach, capturingVideo, eventDialogOpen, pollDialogOpen, c,
                    )
                }
            }
            IconButton(onClick = onOpenGallery) { BackupIcon(c) }
            TextField(
                value = draftText(draft),
                onValueChange = DraftChangeAction(vm),
                placeholder = { PlaceholderText(c) },
                modifier = Modifier.weight(1f),
                maxLines = 5,
                shape = RoundedCornerShape(22.dp),
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            IconButton(onClick = { onSendClick(vm, voiceLauncher, draft) }) { TrailingIcon(editing, draft) }
        }
    }
}

/**
 * Eine Nachricht im Verlauf: Blase mit Antwort-Zitat, Inhalt je Art, Zeit und Häkchen, darunter
 * die Reaktionen. Tippen öffnet das Menü, langes Drücken den Text zum Auswählen, Wischen nach
 * rechts antwortet.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    highlightQuery: String,
    isHit: Boolean,
    appearAnim: Boolean,
    msg: Message,
    mine: Boolean,
    myId: String,
    senderLabel: String?,
    replySenderName: String?,
    onReadInfo: (() -> Unit)?,
    onRemind: () -> Unit,
    mentionNames: Map<String, String>,
    startsGroup: Boolean,
    endsGroup: Boolean,
    context: Context,
    playback: AudioPlayback,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onOpenImage: ((Message) -> Unit)?,
    isPinned: Boolean,
    onCopy: () -> Unit,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
    onForward: () -> Unit,
    onPin: () -> Unit,
    onSaveToGallery: () -> Unit,
    onOpenApp: () -> Unit,
    onEdit: () -> Unit = {},
    onStar: () -> Unit = {},
    onOpenViewOnce: () -> Unit = {},
) {
    if (msg.kind == "call") {
        CallEventRow(msg, mine)
        return
    }
    val colors = SaveChatTheme.colors
    // Notes of the group itself (created, joined, renamed) stand centred, without a bubble.
    if (msg.kind == "system") {
        Text(
            msg.text,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
        )
        return
    }
    val menu = remember { mutableStateOf(false) }
    val appear = remember(msg.id) { Animatable(if (appearAnim) 0f else 1f) }
    LaunchedEffect(msg.id) { if (appear.value < 1f) appear.animateTo(1f, tween(320)) }
    val drag = remember { Animatable(0f) }
    val armed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val maxDrag = with(LocalDensity.current) { 72.dp.toPx() }
    val fg = if (mine) colors.bubbleOwnText else colors.bubbleOtherText
    val sub = if (mine) Color.White.copy(alpha = 0.75f) else colors.textSecondary
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 8.dp, top = if (startsGroup) 6.dp else 1.dp)
            .graphicsLayer { slideLayer(appear, mine) },
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        if (senderLabel != null) {
            Text(senderLabel, color = senderColor(msg.senderId), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 12.dp, bottom = 2.dp))
        }
        Box(
            Modifier
                .widthIn(max = 300.dp)
                .offset { drag.offset() }
                .pointerInput(msg.id, SwipeDragHandler(onReply, scope, armed, drag, maxDrag, maxDrag * 0.7f, haptics))
                .clip(bubbleShape(mine, startsGroup, endsGroup))
                .background(if (mine) colors.bubbleOwn else colors.bubbleOther)
                .then(if (isHit) Modifier.border(2.dp, colors.accent, bubbleShape(mine, startsGroup, endsGroup)) else Modifier)
                .combinedClickable(
                    onClick = { raiseFlag(menu) },
                    onLongClick = { if (msg.text.isNotBlank() && !msg.deleted && !msg.viewOnce) onSelect() else raiseFlag(menu) },
                )
                .padding(horizontal = 10.dp, vertical = 7.dp),
        ) {
            Column {
                if (msg.forwarded) {
                    Text("Weitergeleitet", color = sub, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.labelSmall)
                }
                if (msg.storyId != null) StoryReplyHeader(msg, mine, myId)
                if (msg.replyToId != null) {
                    Column(
                        Modifier
                            .padding(bottom = 4.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.08f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(replySenderName ?: "Antwort", color = if (mine) Color.White else colors.accent, style = MaterialTheme.typography.labelMedium)
                        Text(quotedPreview(msg), color = sub, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                }
                val url = ServiceLocator.api.mediaUrl(msg.mediaId)
                when {
                    msg.deleted -> Text("Diese Nachricht wurde gelöscht", color = sub, fontStyle = FontStyle.Italic)
                    msg.viewOnce -> ViewOnceBubble(msg, mine, onOpenViewOnce)
                    msg.kind == "image" -> AsyncImage(
                        url,
                        contentDescription = "Foto",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(240.dp, 200.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onOpenImage?.invoke(msg) },
                    )
                    msg.kind == "video" -> VideoPreview(
                        msg.mediaId,
                        url,
                        Modifier.size(240.dp, 180.dp).clip(RoundedCornerShape(12.dp)).clickable { openIfPresent(context, msg, url) },
                    ) { VideoLabel(msg) }
                    msg.kind == "audio" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        val playing = playback.playingId == msg.id && !playback.paused
                        IconButton(onClick = { playback.toggle(msg) }) {
                            Icon(
                                if (playing) painterResource(R.drawable.ic_pause) else rememberVectorPainter(Icons.Filled.PlayArrow),
                                contentDescription = if (playing) "Pause" else "Abspielen",
                                tint = fg,
                            )
                        }
                        LevelBars(
                            decodeWaveform(msg.waveform, msg.id),
                            fg,
                            Modifier.width(130.dp).height(28.dp),
                            progress = if (playback.playingId == msg.id) playback.progress else null,
                        )
                        Text(
                            if (playback.failedId == msg.id) "Fehler" else formatSeconds((msg.mediaDurationMs / 1000).toInt()),
                            color = sub,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 6.dp),
                        )
                        Text(
                            "${playback.speed}×".replace(".0×", "×").replace('.', ','),
                            color = fg,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.clickable { cycleSpeed(playback) }.padding(4.dp),
                        )
                    }
                    msg.kind == "location" -> msg.location?.let { (lat, lon) ->
                        Box(Modifier.width(240.dp)) { LocationCard(lat, lon, context) }
                    }
                    msg.kind == "poll" && msg.pollId != null -> PollCard(msg.pollId, mine, myId)
                    msg.kind == "event" && msg.eventId != null -> EventCard(msg.eventId, mine)
                    msg.kind == "file" -> Row(
                        Modifier.clickable(onClick = onOpenApp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FileTypeBadge(msg.mediaName, msg.mediaMime, 40)
                        Column(Modifier.padding(horizontal = 8.dp).widthIn(max = 170.dp)) {
                            Text(msg.mediaName ?: "Datei", color = fg, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(formatSize(msg.mediaSize), color = sub, style = MaterialTheme.typography.labelSmall)
                        }
                        IconButton(onClick = { downloadMessage(context, msg) }) {
                            Icon(painterResource(R.drawable.ic_download), "Herunterladen", tint = fg)
                        }
                    }
                }
                if (!msg.deleted && !msg.viewOnce && msg.text.isNotBlank() && msg.kind in setOf("text", "image", "video", "file")) {
                    Text(
                        withMentions(msg.text, mentionNames, fg).withHighlight(highlightQuery.ifBlank { null }),
                        color = fg,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    firstUrl(msg.text)?.let { LinkPreviewCard(it, mine, context) }
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    if (msg.expiresAt > 0) Text(remainingLabel(msg.expiresAt) + " · ", color = sub, style = MaterialTheme.typography.labelSmall)
                    if (isPinned) Icon(painterResource(R.drawable.ic_pin), "Angepinnt", Modifier.size(12.dp), tint = sub)
                    if (msg.starred) Icon(painterResource(R.drawable.ic_star), "Markiert", Modifier.size(12.dp), tint = sub)
                    if (msg.editedAt > 0) Text("bearbeitet · ", color = sub, style = MaterialTheme.typography.labelSmall)
                    Text(formatMessageTime(msg.sentAt), color = sub, style = MaterialTheme.typography.labelSmall)
                    msg.statusFor(myId.ifEmpty { null })?.let {
                        Spacer(Modifier.width(4.dp))
                        MessageTicks(it, sub, if (mine) Color.White else colors.accent)
                    }
                }
            }
            MessageRowMenu(
                expanded = flagOf(menu),
                message = msg,
                colors = colors,
                hideCopy = msg.deleted,
                canEdit = mine && !msg.deleted,
                isPinned = isPinned,
                canSaveToGallery = (msg.kind == "image" || msg.kind == "video") && !msg.viewOnce && !msg.deleted,
                onQuickReaction = onReact,
                onDismiss = { clearFlag(menu) },
                onReply = onReply,
                onReadBy = onReadInfo,
                onRemind = onRemind,
                onCopy = onCopy,
                onEdit = onEdit,
                onForward = onForward,
                onPin = onPin,
                onStar = onStar,
                onSave = onSaveToGallery,
                onDelete = onDelete,
            )
        }
        if (msg.reactions.isNotEmpty()) {
            Row(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
                msg.reactions.groupBy { it.emoji }.forEach { (emoji, list) ->
                    val minePicked = list.any { it.userId == myId }
                    Text(
                        if (list.size > 1) "$emoji ${list.size}" else emoji,
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (minePicked) colors.accent.copy(alpha = 0.25f) else colors.surfaceElevated)
                            .clickable { onReact(emoji) }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.textPrimary,
                    )
                }
            }
        }
    }
}

// Missing accessors of the screen's state holders, named as their callers name them.
private fun setInfoTarget(state: MutableState<Message?>, value: Message?) { state.value = value }
private fun setRemindTarget(state: MutableState<Message?>, value: Message?) { state.value = value }
private fun hitsOf(state: State<List<Message>?>): List<Message>? = state.value
private fun setDeleteTarget(state: MutableState<Message?>, value: Message?) { state.value = value }
private fun setForwardTarget(state: MutableState<Message?>, value: Message?) { state.value = value }
private fun setHitIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun chatScreenLambda59(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPendingCameraUri(state: MutableState<String?>, value: String?) { state.value = value }
private fun currentHitIndex(state: MutableIntState): Int = state.intValue
private fun isHitListShown(state: MutableState<Boolean>): Boolean = state.value
private fun setHitListShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setHitId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun showFooter(state: State<Boolean>): Boolean = state.value
private fun messagesOf(state: State<List<Message>>): List<Message> = state.value
private fun peerOf(state: State<User?>): User? = state.value
private fun myUserId(state: State<String>): String = state.value
private fun pulseScale(state: State<Float>): Float = state.value

/**
 * A no-op callback that ignores the string it receives.
 */
internal fun chatScreenLambda1Lambda0(it: String) {
}

private fun remindTargetOf(state: MutableState<Message?>): Message? = state.value

private fun infoTargetOf(state: MutableState<Message?>): Message? = state.value

internal fun closeRemindDialog(state: MutableState<Message?>) {
    setRemindTarget(state, null)
}

// FLAG_SECURE keeps screenshots and the recents preview out while the chat is shown.
internal fun secureWindowEffect(
    active: Boolean,
    activity: Activity?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The onDispose block checks the same condition, so clearFlags runs only when addFlags ran.
    if (active && activity != null) {
        activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    return scope.onDispose {
        if (active && activity != null) activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

internal fun closeInfoDialog(state: MutableState<Message?>) {
    setInfoTarget(state, null)
}

private fun deleteTargetOf(state: MutableState<Message?>): Message? = state.value

private fun forwardTargetOf(state: MutableState<Message?>): Message? = state.value

private fun chatScreenLambda49(state: MutableState<String?>): String? = state.value

private fun chatScreenLambda52(state: MutableIntState): Int = state.intValue

private fun chatScreenLambda55(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun currentHitIdOf(state: MutableState<String?>): String? = state.value

/**
 * Nothing changes when the hit list is null or empty. Otherwise it records the index and message
 * id, sets showHits to false and asks the model to jump to that message.
 */
private fun goToHit(
    model: ChatViewModel,
    hits: State<List<Message>?>,
    hitIndex: MutableIntState,
    hitId: MutableState<String?>,
    showHits: MutableState<Boolean>,
    next: Int,
) {
    val list = hitsOf(hits) ?: return
    if (list.isEmpty()) return
    // Out-of-range requests are clamped to the list, so stepping past either end stays on the
    // first or last hit. With three hits, next = 5 gives 2 and next = -1 gives 0.
    val target = next.coerceIn(0, list.lastIndex)
    setHitIndex(hitIndex, target)
    chatScreenLambda59(hitId, list[target].id)
    chatScreenLambda56(showHits, false)
    model.jumpTo(list[target])
}

internal fun onLocationPermissionResult(model: ChatViewModel, context: Context, grants: Map<String, Boolean>) {
    // One true entry in the grant map is enough to send a location, even if other permissions were
    // denied.
    if (grants.values.any { it }) model.sendLocation(context)
}

internal fun onMicPermissionResult(model: ChatViewModel, context: Context, granted: Boolean) {
    // A denied permission leaves the recording untouched.
    if (granted) model.startRecording(context)
}

internal fun onFilesPicked(model: ChatViewModel, context: Context, uris: List<Uri>) {
    // An empty selection sends nothing.
    if (uris.isNotEmpty()) model.sendFiles(context, uris)
}

internal fun newPendingCameraUriState(): MutableState<String?> = mutableStateOf(null)

private fun pendingCameraUriOf(state: MutableState<String?>): String? = state.value

internal fun onPhotoCaptured(
    state: MutableState<String?>,
    model: ChatViewModel,
    success: Boolean,
) {
    // The stored URI string is parsed back and passed as a one-element list. Null is passed to
    // setPendingCameraUri whether or not capture succeeded.
    if (success) pendingCameraUriOf(state)?.let { model.pickMedia(listOf(Uri.parse(it))) }
    setPendingCameraUri(state, null)
}

internal fun onVideoCaptured(
    state: MutableState<String?>,
    model: ChatViewModel,
    success: Boolean,
) {
    // Same handling as the other capture callback; a failed capture adds no media.
    if (success) pendingCameraUriOf(state)?.let { model.pickMedia(listOf(Uri.parse(it))) }
    setPendingCameraUri(state, null)
}

private fun isCapturingVideo(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda83(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun onCameraPermissionResult(
    context: Context,
    capturingVideo: MutableState<Boolean>,
    pendingCameraUri: MutableState<String?>,
    captureVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    granted: Boolean,
) {
    // Nothing is captured unless granted is true.
    if (!granted) return
    val video = isCapturingVideo(capturingVideo)
    // When capturingVideo is true, the URI gets an mp4 extension and the video launcher is used;
    // otherwise it gets jpg and the picture launcher is used.
    val target = newCaptureUri(context, if (video) "mp4" else "jpg")
    // The URI must be stored before launching, because the result callback reads it from this
    // state.
    setPendingCameraUri(pendingCameraUri, target.toString())
    // Launch failures are ignored.
    runCatching { if (video) captureVideo.launch(target) else takePicture.launch(target) }
}

internal fun chatVisibilityEffect(model: ChatViewModel, scope: DisposableEffectScope): DisposableEffectResult {
    // Visibility is tied to the effect's lifetime: onVisible when it enters composition, onHidden
    // when it is disposed.
    model.onVisible()
    return scope.onDispose { model.onHidden() }
}

internal fun onMediaPicked(model: ChatViewModel, received: List<Uri>) {
    // The received URIs go to pickMedia unchanged, with no empty check, unlike sendFiles above.
    model.pickMedia(received)
}

private fun chatScreenLambda94(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda95(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun onSendPending(
    model: ChatViewModel,
    context: Context,
    caption: String,
    options: SendOptions,
) {
    // The caption and send options are passed through together with the context.
    model.sendPending(context, caption, options)
}

internal fun closeDeleteDialog(state: MutableState<Message?>) {
    // Passes null to setDeleteTarget for this message state.
    setDeleteTarget(state, null)
}

internal fun onDeleteForMe(model: ChatViewModel, message: Message) {
    // Deleting only for this user and deleting for all are separate model calls.
    model.deleteForMe(message)
}

internal fun onDeleteForAll(model: ChatViewModel, message: Message) {
    model.deleteForAll(message)
}

internal fun closeForwardDialog(state: MutableState<Message?>) {
    // Passes null to setForwardTarget for this message state.
    setForwardTarget(state, null)
}

internal fun onForwardTargetPicked(model: ChatViewModel, message: Message, target: Conversation) {
    // Forwards the message to the chosen conversation through the model.
    model.forward(message, target)
}

/*
 * Helpers for the chat screen's input area: close icons for the reply and edit bars, @-mention
 * insertion into the draft, Boolean state accessors for menu and dialog flags, the attach button
 * icon, and the entries of the attach dropdown. The caller owns every launcher and MutableState
 * flag and hands them in. Each dropdown entry first sets the attach flag to false, then either
 * launches an activity-result request or sets a dialog flag the caller observes. Mention helpers
 * rewrite the whole draft through ChatViewModel.onDraftChange.
 */
@Composable
private fun ReplyCloseIcon(c: SaveChatColors) {
    Icon(Icons.Filled.Close, contentDescription = "Antwort verwerfen", tint = c.textSecondary)
}

@Composable
private fun EditCloseIcon(c: SaveChatColors) {
    Icon(Icons.Filled.Close, contentDescription = "Bearbeiten abbrechen", tint = c.textSecondary)
}

private fun mentionMember(member: GroupMember, vm: ChatViewModel, query: String, draft: State<String>) =
    insertMention(vm, query, draft, member.user.username)

private fun mentionEveryone(vm: ChatViewModel, query: String, draft: State<String>) =
    insertMention(vm, query, draft, "alle")

// Ersetzt die laufende @-Abfrage: schneidet sie samt "@" ab und setzt "@name " ein.
private fun insertMention(vm: ChatViewModel, query: String, draft: State<String>, name: String) =
    vm.onDraftChange(draftText(draft).dropLast(query.length + 1) + "@$name ")

/**
 * These accessors just read and write value, so the name only documents which flag is meant at a
 * call site; any MutableState<Boolean> works, and the caller passes a separate state for each
 * flag.
 */
private var MutableState<Boolean>.attachMenuOpen: Boolean get() = value; set(value) { this.value = value }
private var MutableState<Boolean>.eventDialogOpen: Boolean get() = value; set(value) { this.value = value }
private var MutableState<Boolean>.pollDialogOpen: Boolean get() = value; set(value) { this.value = value }
/**
 * The close helpers only ever write false; the dropdown opens the dialogs by setting the
 * properties directly.
 */
private fun MutableState<Boolean>.closePollDialog() { pollDialogOpen = false }
private fun MutableState<Boolean>.closeEventDialog() { eventDialogOpen = false }
private fun MutableState<Boolean>.openAttachMenu() { attachMenuOpen = true }
private fun MutableState<Boolean>.closeAttachMenu() { attachMenuOpen = false }

@Composable
private fun AttachButtonIcon(c: SaveChatColors, sending: State<Boolean>) {
    when {
        // While isSending() is true on the state, a 20 dp spinner replaces the plus icon.
        isSending(sending) ->
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = c.accent, strokeWidth = 2.dp)
        else -> Icon(Icons.Filled.Add, contentDescription = "Anhängen", tint = c.accent)
    }
}

// Der Inhalt des Anhängen-Dropdowns: jede Auswahl schließt das Menü und startet dann ihre Aktion.
@Composable
private fun ColumnScope.DropdownMenuContent(
    photosLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    cameraLauncher: ManagedActivityResultLauncher<String, *>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    attach: MutableState<Boolean>, capturingVideo: MutableState<Boolean>,
    eventDialogOpen: MutableState<Boolean>, pollDialogOpen: MutableState<Boolean>, c: SaveChatColors,
) {
    // Every entry closes the menu before launching, so the dropdown is dismissed before the picker
    // or dialog appears.
    AttachItem(R.drawable.ic_photo, "Fotos & Videos") {
        attach.closeAttachMenu()
        photosLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
    AttachItem(R.drawable.ic_camera, "Foto aufnehmen") {
        // Both camera entries share one launcher, so this flag is set before the request to let
        // the caller's result callback tell photo from video.
        attach.closeAttachMenu(); setFlag(capturingVideo, false)
        // The launcher takes a permission string, so this starts the camera permission request;
        // capture follows from whatever callback the caller registered.
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
    AttachItem(R.drawable.ic_videocam, "Video aufnehmen") {
        attach.closeAttachMenu(); setFlag(capturingVideo, true)
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
    AttachItem(R.drawable.ic_file, "Datei") {
        attach.closeAttachMenu()
        fileLauncher.launch(arrayOf("*/*"))
    }
    AttachItem(R.drawable.ic_event, "Termin") {
        attach.closeAttachMenu()
        // Setting the flag makes the caller show the event dialog; closeEventDialog resets it
        // later.
        eventDialogOpen.eventDialogOpen = true
    }
    AttachItem(R.drawable.ic_poll, "Umfrage") {
        attach.closeAttachMenu()
        pollDialogOpen.pollDialogOpen = true
    }
    // Standort teilen: fragt zuerst die Standortberechtigungen an.
    DropdownMenuItem(
        text = { Text("Standort senden", color = c.textPrimary) },
        onClick = { attach.closeAttachMenu()
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) },
        leadingIcon = {
            Icon(Icons.Filled.LocationOn, contentDescription = null,
                modifier = Modifier.size(22.dp), tint = c.accent)
        },
    )
}

/*
 * Small private helpers for a chat screen: setters and a getter for boolean compose state,
 * graphics-layer transforms driven by animation progress, pixel offsets taken from animated
 * values, a video caption, and thin wrappers that hand a message to playback, download, open or
 * click code. None of them keep state of their own; each one reads or writes only what it is
 * given.
 */
// Reads and writes a boolean row flag held in compose state.
private fun flagOf(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Slides, fades and scales a message in from its own side as the animation runs from 0 to 1.
private fun GraphicsLayerScope.slideLayer(anim: Animatable<Float, *>, fromRight: Boolean) {
    val p = anim.value
    // Only alpha is clamped to 0..1; translation and scale use the raw value. At p = 0.5: alpha
    // 0.5, up-shift 14dp, side-shift 18dp, scale 0.95.
    alpha = p.coerceIn(0f, 1f)
    val inv = 1f - p
    translationY = 28.dp.toPx() * inv
    translationX = 36.dp.toPx() * inv * (if (fromRight) 1f else -1f)
    val s = 0.9f + 0.1f * p
    scaleX = s
    scaleY = s
    // Scaling pivots on the bottom corner of the message's own side.
    transformOrigin = TransformOrigin(if (fromRight) 1f else 0f, 1f)
}
private fun noOp() = Unit

private fun GraphicsLayerScope.pulseLayer(
    p: Float,
    pulse: State<Float>,
) {
    // Progress takes the base scale from 0.5 to 1, multiplied by pulseScale(pulse); alpha is set
    // to p without clamping.
    val s = (0.5f + 0.5f * p) * pulseScale(pulse)
    scaleX = s
    scaleY = s
    alpha = p
}
private fun invoke(onClick: (String) -> Unit, msg: Message) = onClick(msg.id)

private fun Animatable<Float, *>.centeredOffset(density: Density) =
    with(density) { IntOffset((value / 2f - 34.dp.toPx()).toInt(), 0) }

private fun raiseFlag(state: MutableState<Boolean>) = setFlag(state, true)

@Composable
private fun BoxScope.VideoLabel(message: Message) {
    Text(
        text = "${message.mediaName ?: ""}  ${formatSize(message.mediaSize)}",
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(8.dp)
    )
}

private fun openIfPresent(context: Context, message: Message, url: String?) {
    if (url != null) openExternally(context, url, message.mediaMime)
}

private fun cycleSpeed(playback: AudioPlayback) { playback.cycleSpeed() }
/**
 * Does nothing when the message has no mediaId.
 */
private fun AudioPlayback.toggle(message: Message) { val id = message.mediaId ?: return; toggle(message.id, id) }
private fun downloadMessage(context: Context, message: Message) { downloadFile(context, message) }
/**
 * The float value is truncated toward zero.
 */
private fun Animatable<Float, *>.offset() = IntOffset(value.toInt(), 0)

private fun clearFlag(state: MutableState<Boolean>) = setFlag(state, false)

/*
 * Builds the long-press context menu for one chat message, plus a helper that scales a graphics
 * layer from an animation. The menu shows a row of quick-reaction emoji first, then action entries
 * that appear only when the message fields and the caller's flags allow them, and finally a save
 * entry that is always shown. Every entry runs its own callback before onDismiss, so any choice
 * also requests closing. The caller owns the expanded flag, so the menu only closes if onDismiss
 * resets it.
 */
/**
 * The reactions appear in this order, and the tapped string itself is what reaches
 * onQuickReaction.
 */
private val QuickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

@Composable
private fun MessageRowMenu(
    expanded: Boolean,
    message: Message,
    colors: SaveChatColors,
    hideCopy: Boolean,
    canEdit: Boolean,
    isPinned: Boolean,
    canSaveToGallery: Boolean,
    onQuickReaction: (String) -> Unit,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onReadBy: (() -> Unit)?,
    onRemind: (() -> Unit)?,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onPin: () -> Unit,
    onStar: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            QuickReactions.forEach { emoji ->
                Text(
                    emoji,
                    modifier = Modifier.clip(CircleShape).clickable {
                        // The reaction is reported before dismissing, which is the same order
                        // every other entry uses.
                        onQuickReaction(emoji)
                        onDismiss()
                    }.padding(6.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        HorizontalDivider(color = colors.outline)
        MenuEntry(R.drawable.ic_reply, "Antworten") { onReply(); onDismiss() }
        // A null callback hides the read-by or remind entry completely instead of showing it
        // disabled.
        onReadBy?.let { readBy ->
            MenuEntry(R.drawable.ic_info, "Gelesen von …") { readBy(); onDismiss() }
        }
        onRemind?.let { remind ->
            MenuEntry(R.drawable.ic_alarm, "Erinnern") { remind(); onDismiss() }
        }
        // Copy needs non-blank text, so for example an image with a blank caption gets no copy
        // entry even when hideCopy is false.
        if (message.text.isNotBlank() && !hideCopy && !message.viewOnce) {
            MenuEntry(R.drawable.ic_copy, "Kopieren") { onCopy(); onDismiss() }
        }
        // Both conditions must hold, so a captioned image still gets no edit entry when canEdit is
        // true.
        if (canEdit && message.kind == "text") {
            MenuEntry(R.drawable.ic_edit, "Bearbeiten") { onEdit(); onDismiss() }
        }
        // Weiterleiten ist für view_once-Nachrichten, Events und Umfragen gesperrt.
        if (!message.viewOnce && message.kind != "event" && message.kind != "poll") {
            MenuEntry(R.drawable.ic_forward, "Weiterleiten") { onForward(); onDismiss() }
        }
        // The pin label comes from the caller's isPinned, while the star label reads
        // message.starred; onPin and onStar carry out the actual toggle.
        MenuEntry(R.drawable.ic_pin, if (isPinned) "Nicht mehr anpinnen" else "Anpinnen") {
            onPin(); onDismiss()
        }
        MenuEntry(R.drawable.ic_star, if (message.starred) "Markierung entfernen" else "Markieren") {
            onStar(); onDismiss()
        }
        if (canSaveToGallery) {
            MenuEntry(R.drawable.ic_download, "In Galerie speichern") {
                // This entry calls the shared media saver directly rather than a callback, so the
                // caller only controls whether it is visible.
                ServiceLocator.mediaSaver.saveManually(message)
                onDismiss()
            }
        }
        HorizontalDivider(color = colors.outline)
        // This entry is built with DropdownMenuItem and the Material star icon rather than
        // MenuEntry, and it has no visibility condition.
        DropdownMenuItem(
            text = { Text("Für mich speichern") },
            onClick = { onSave(); onDismiss() },
            leadingIcon = { Icon(Icons.Filled.Star, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Löschen", color = MaterialTheme.colorScheme.error) },
            onClick = { onDelete(); onDismiss() },
            leadingIcon = {
                Icon(painterResource(R.drawable.ic_delete), null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
            },
        )
    }
}

// Skaliert die Ebene in beiden Achsen mit dem aktuellen Animationswert.
private fun GraphicsLayerScope.applyScale(scale: Animatable<Float, AnimationVector1D>) {
    // Using the same value on both axes keeps the aspect ratio, so 1 leaves the layer unchanged
    // and 0.5 halves its width and height.
    scaleX = scale.value
    scaleY = scale.value
}

/*
 * Two private composables build chat-screen dropdown items from a drawable resource id, a label
 * and a click callback, passing the click straight through to DropdownMenuItem; they differ only
 * in icon size, 22dp versus 20dp.
 */
// Dropdown menu entries of the chat screen: a label with a leading icon.
// AttachItem tints its icon with the accent colour, MenuEntry with the
// secondary text colour.
@Composable
private fun AttachItem(icon: Int, label: String, onClick: () -> Unit) {
    // Read once per composition, so the text and icon lambdas share one theme snapshot.
    val colors = SaveChatTheme.colors
    DropdownMenuItem(
        text = { Text(label, color = colors.textPrimary) },
        onClick = onClick,
        leadingIcon = { Icon(painterResource(icon), null, Modifier.size(22.dp), tint = colors.accent) },
    )
}

@Composable
private fun MenuEntry(icon: Int, label: String, onClick: () -> Unit) {
    // The null content description leaves the label text as the only accessible name.
    DropdownMenuItem(
        text = { Text(label, color = SaveChatTheme.colors.textPrimary) },
        onClick = onClick,
        leadingIcon = { Icon(painterResource(icon), null, Modifier.size(20.dp), tint = SaveChatTheme.colors.textSecondary) },
    )
}

/*
 * Draws the chat bubble for a view-once photo or video message. The code derives three facts from
 * the message and its argument: whether it has been opened, whether it is the user's own, and
 * whether it is a video. These facts select the tap handling, icon, circle color and status text.
 * A tap only calls onOpen, so the caller must update openedAt for the bubble to show as opened.
 */
@Composable
private fun ViewOnceBubble(msg: Message, own: Boolean, onOpen: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Any positive openedAt counts as opened. Zero or a negative value leaves the message
    // unopened.
    val opened = msg.openedAt > 0L
    // Every kind except exactly "video" is labelled "Foto".
    val label = if (msg.kind == "video") "Video" else "Foto"
    // Nur fremde, noch nicht geöffnete Einmal-Nachrichten lassen sich antippen.
    val canOpen = !own && !opened
    Row(
        modifier = Modifier
            .widthIn(min = 170.dp)
            .clip(RoundedCornerShape(10.dp))
            .then(if (canOpen) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(
                    if (own) Color.White.copy(alpha = 0.22f)
                    else colors.accent.copy(alpha = if (opened) 0.08f else 0.18f)
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(if (opened) R.drawable.ic_check else R.drawable.ic_eye),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (own) Color.White else colors.accent
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                label,
                color = if (own) colors.bubbleOwnText else colors.bubbleOtherText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                when {
                    opened -> "Geöffnet"
                    own -> "Einmal ansehen · noch nicht geöffnet"
                    else -> "Einmal ansehen · tippen zum Öffnen"
                },
                color = if (own) Color.White.copy(alpha = 0.75f) else colors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/*
 * Collects the chat view's helpers: one composable renders a call entry as a centred pill, and
 * plain functions work out bubble corner shapes, same-day checks, previews, durations and sizes. A
 * call row reads the outcome stored in the message text, which may carry a "video:" prefix, and
 * maps it to an icon, a label and a tint. The media helpers do one of three things: queue a
 * download into the public Downloads folder, pass a URL to another app through ACTION_VIEW, or
 * build a FileProvider URI in the cache for a camera capture. Download and open failures are
 * caught and at most reported by a toast.
 */
/** Eine Anruf-Zeile, zentriert in der Chat-Ansicht — im Bubble-Stil der App,
 *  in Fehlerfarbe wenn eingehend und nicht angenommen. */
@Composable
private fun CallEventRow(message: Message, outgoing: Boolean) {
    val colors = SaveChatTheme.colors
    // The prefix picks the video icon and is then stripped, so voice and video calls compare the
    // same outcome strings; "video:abgelehnt" gives video=true and outcome "abgelehnt".
    val video = message.text.startsWith("video:")
    val outcome = message.text.removePrefix("video:")
    val answered = outcome == "angenommen"
    // Any outcome other than the three known strings falls through to the missed or no-answer
    // label. The duration is whole seconds from mediaDurationMs: 125000 ms becomes "2:05 min",
    // while 900 ms truncates to 0 and drops the suffix.
    val label = when (outcome) {
        "angenommen" -> (if (outgoing) "Ausgehender Anruf" else "Angenommen") +
            (if ((message.mediaDurationMs / 1000).toInt() > 0) " · ${formatSeconds((message.mediaDurationMs / 1000).toInt())} min" else "")
        "abgelehnt" -> if (outgoing) "Abgewiesen" else "Abgelehnt"
        "nicht_erreichbar" -> "Nicht erreichbar"
        else -> if (outgoing) "Keine Antwort" else "Verpasster Anruf"
    }
    // Only incoming calls that were not answered use the error colour.
    val tint = if (answered || outgoing) colors.textSecondary else MaterialTheme.colorScheme.error
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surfaceElevated)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painterResource(if (video) R.drawable.ic_videocall else R.drawable.ic_call),
                null,
                Modifier.size(15.dp),
                tint = tint,
            )
            Spacer(Modifier.width(8.dp))
            Text(label, style = MaterialTheme.typography.labelMedium, color = tint)
            Spacer(Modifier.width(8.dp))
            Text(
                formatMessageTime(message.sentAt),
                style = MaterialTheme.typography.labelSmall,
                color = colors.textSecondary,
            )
        }
    }
}

/** Abgerundete Bubble: auf der Absenderseite sind die obere Ecke jeder
 *  Folge-Nachricht und die untere Ecke der letzten Nachricht einer Reihe
 *  kleiner gerundet. */
private fun bubbleShape(own: Boolean, startsGroup: Boolean, endsGroup: Boolean): RoundedCornerShape {
    val big = 18.dp
    val small = 6.dp
    // For example, an own message in the middle of a run (startsGroup and endsGroup false) gets a
    // 6 dp top end and 18 dp elsewhere, while a single incoming message (both true) gets a 6 dp
    // bottom start.
    return RoundedCornerShape(
        topStart = if (own || startsGroup) big else small,
        topEnd = if (own && !startsGroup) small else big,
        bottomEnd = if (own && endsGroup) small else big,
        bottomStart = if (!own && endsGroup) small else big,
    )
}

internal fun sameDay(a: Long, b: Long): Boolean {
    // Both timestamps use the default time zone, and year is compared alongside day-of-year so the
    // same date in different years does not match.
    val ca = java.util.Calendar.getInstance().apply { timeInMillis = a }
    val cb = java.util.Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR) &&
        ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR)
}

/** Kurzvorschau einer Nachricht: Anrufe erscheinen als "Anruf", alle anderen
 *  Nachrichten nutzen denselben Fallback wie die Chatliste ("shortPreview"). */
private fun previewOf(msg: Message): String {
    // The call check runs first, so call messages never reach shortPreview.
    if (msg.kind == "call") return "Anruf"
    return shortPreview(msg)
}

/**
 * Minutes are not folded into hours, so 3725 s gives "62:05"; the fixed locale keeps output
 * independent of the device setting.
 */
private fun formatSeconds(seconds: Int) = "%d:%02d".format(Locale.GERMANY, seconds / 60, seconds % 60)

/**
 * Any other reply kind, including null, shows the quoted text, or an empty string if there is
 * none.
 */
private fun quotedPreview(msg: Message): String = when {
    msg.replyToKind == "audio" -> "Sprachnachricht"
    msg.replyToKind == "image" -> "Bild"
    msg.replyToKind == "video" -> "Video"
    msg.replyToKind == "location" -> "📍 Standort"
    else -> msg.replyToText ?: ""
}

/** Eindeutiger Zielpfad im Cache-Ordner für ein per Kamera aufgenommenes
 *  Medium (Foto/Video). */
private fun newCaptureUri(context: Context, extension: String): Uri {
    // mkdirs runs on every call so the folder exists; the millisecond timestamp keeps names
    // distinct except for captures in the same millisecond.
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(dir, "SentChat_${System.currentTimeMillis()}.$extension")
    // getUriForFile throws if no provider with this authority is configured to cover the cache
    // camera folder.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Laedt die Datei einer Nachricht ueber den DownloadManager in den
 *  Ordner Downloads/SentChat. */
fun downloadFile(context: Context, msg: Message) {
    // With no URL the function returns silently, without a toast.
    val url = ServiceLocator.api.mediaUrl(msg.mediaId) ?: return
    // Characters not allowed in file names become underscores, so "a/b:c.pdf" becomes "a_b_c.pdf";
    // a missing name becomes "datei".
    val name = (msg.mediaName ?: "datei").replace(Regex("[\\\\/:*?\"<>|]"), "_")
    // Any exception from building or enqueuing the request is turned into the failure toast.
    runCatching {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setMimeType(msg.mediaMime ?: "application/octet-stream")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SentChat/$name")
        (context.getSystemService(DownloadManager::class.java)).enqueue(request)
        // This confirms only that the download was queued; the system notification reports
        // completion.
        Toast.makeText(context, "Wird in „Downloads/SentChat“ gespeichert …", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "Download nicht möglich", Toast.LENGTH_SHORT).show()
    }
}

/** Oeffnet ein Medium extern in einer passenden App. Wirft keine Exception
 *  wenn keine App zur Anzeige installiert ist — gibt stillschweigend auf. */
internal fun openExternally(context: Context, url: String, mime: String?) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime ?: "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Throwable) { /* Keine passende App installiert - still aufgeben */ }
}

/** Lesbare Groessenangabe (KB/MB) fuer Datei- und Medien-Metadaten. */
private fun formatSize(bytes: Long) = when {
    // Thresholds use 1024, and the German locale gives a decimal comma: 1572864 bytes gives "1,5
    // MB", 1536 gives "2 KB", and zero or negative sizes give an empty string.
    bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.GERMANY, bytes / (1024.0 * 1024))
    bytes >= 1024 -> "%.0f KB".format(Locale.GERMANY, bytes / 1024.0)
    bytes > 0 -> "$bytes B"
    else -> ""
}

/*
 * Draws two pieces of a chat message with Compose: a header that previews the story a message
 * answered, and a row of rounded bars for audio levels. The header picks a thumbnail from the
 * message's story fields and labels it by comparing the sender with the current user id. The bar
 * painter always fits any level list into 40 slots, either right-aligned or resampled to show
 * playback progress.
 */
/** Vorschau für eine Story-Antwort. */
@Composable
private fun StoryReplyHeader(m: Message, own: Boolean, myId: String) {
    val c = SaveChatTheme.colors
    val fg = if (own) Color.White.copy(alpha = 0.85f) else c.textSecondary
    Row(
        Modifier.padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The story background colour is used only for text stories, meaning stories without a
        // media id.
        val bg = m.storyBackground?.takeIf { m.storyMediaId == null }
        // A colour string that toColorInt cannot parse throws, and runCatching turns that into
        // null, so the tile falls back to black.
        val bgColor = bg?.let { runCatching { Color(it.toColorInt()) }.getOrNull() } ?: Color.Black
        Box(
            Modifier
                .size(44.dp, 66.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(bgColor),
            contentAlignment = Alignment.Center,
        ) {
            // A text story shows at most 30 characters, a video shows only a play icon with no
            // frame loaded, and any other media is loaded from its URL and cropped.
            if (m.storyMediaId == null) {
                Text(
                    m.storyText.orEmpty().take(30),
                    modifier = Modifier.padding(3.dp),
                    color = Color.White,
                    fontSize = 7.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 8.sp,
                )
            } else if (m.storyMime?.startsWith("video/") == true) {
                Icon(Icons.Default.PlayArrow, null, tint = Color.White)
            } else {
                AsyncImage(
                    model = ServiceLocator.api.mediaUrl(m.storyMediaId),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The own flag only sets the label colour; the wording depends on whether senderId equals
        // myId.
        Text(
            if (m.senderId == myId) "Du hast auf die Story geantwortet" else "Hat auf deine Story geantwortet",
            color = fg,
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Pegel-Balken: ohne [progress] statisch (rechtsbündig), sonst
 *  bis zum Fortschritt in [color] eingefärbt, restliche in [dim]. */
@Composable
private fun LevelBars(
    levels: List<Float>,
    color: Color,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    dim: Color = color.copy(alpha = 0.35f),
) {
    Canvas(modifier) {
        val n = 40
        val barW = size.width / n
        val lineW = (barW * 0.55f).coerceAtLeast(2f)
        val bars = if (progress == null) {
            // With 10 levels, 30 zero bars come first, so the newest level sits at the right edge;
            // with more than 40 levels, only the last 40 are kept.
            List(n - levels.size.coerceAtMost(n)) { 0f } + levels.takeLast(n)
        } else List(n) { i ->
            val idx = (levels.size * i / n)
            if (idx in levels.indices) levels[idx] else 0f
        }
        bars.forEachIndexed { i, lv ->
            val h = (size.height * (0.12f + lv * 0.88f)).coerceAtMost(size.height)
            val x = i * barW + (barW - lineW) / 2f
            val y = (size.height - h) / 2f
            // With progress 0.5, bars 0 through 20 get the full colour, because 20/40 ≤ 0.5.
            val col = if (progress == null || i / n.toFloat() <= progress) color else dim
            drawRoundRect(col, Offset(x, y), Size(lineW, h), CornerRadius(lineW / 2f))
        }
    }
}

/*
 * Draws the bar shown while a voice message is being recorded: a blinking red dot, the elapsed
 * time, level bars, and a row of controls to discard, pause or resume, stop and send. It keeps no
 * recording state of its own. Time, levels and the paused flag come in as parameters, and every
 * button only calls the matching callback, so the caller decides what each action does and passes
 * the new state back in.
 */
/**
 * Each button calls only its own callback. The paused flag switches the dot, the bar colour and
 * the pause icon together, so they always agree.
 */
@Composable
private fun VoiceRecordingBar(
    elapsedSeconds: Int,
    levels: List<Float>,
    paused: Boolean,
    onDiscard: () -> Unit,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onSend: () -> Unit
) {
    val colors = SaveChatTheme.colors

    // The transition keeps running while paused, but its value is then ignored and the dot is
    // drawn at a fixed 0.4 alpha.
    val transition = rememberInfiniteTransition(label = "rec")
    // Fades from 1 to 0.25 over 700 ms, then back over another 700 ms because of
    // RepeatMode.Reverse, so one full blink takes 1400 ms.
    val redAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "blink"
    )

    // The background is applied before the navigation-bar inset padding, so the surface colour
    // also fills the area behind the system navigation bar. The content itself sits above that
    // bar, with 12 dp of padding at the sides and 10 dp at the top and bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Rote Aufnahme-Zeile mit Pegel-Balken.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(
                        MaterialTheme.colorScheme.error.copy(alpha = if (paused) 0.4f else redAlpha)
                    )
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                formatSeconds(elapsedSeconds),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(12.dp))
            // With weight 1f, the level bars take whatever width is left in the row after the dot,
            // the time and the spacers.
            LevelBars(
                levels = levels,
                color = if (paused) colors.textSecondary else colors.accent,
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Steuer-Knoepfe.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDiscard) {
                Icon(Icons.Filled.Delete, contentDescription = "Verwerfen", tint = colors.textSecondary)
            }
            // This spacer and the one after the stop button share the leftover width equally. That
            // centres pause and stop between discard on the left and send on the right.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = onTogglePause) {
                Icon(
                    if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = if (paused) "Fortsetzen" else "Pausieren",
                    tint = colors.textPrimary
                )
            }
            IconButton(onClick = onStop) {
                Icon(Icons.Filled.StopCircle, contentDescription = "Stopp", tint = colors.textPrimary)
            }
            Spacer(modifier = Modifier.weight(1f))
            // The fixed 48 dp size and accent fill make send stand apart from the plain icon
            // buttons. The icon takes white as its content colour from these button colours.
            FilledIconButton(
                onClick = onSend,
                modifier = Modifier.size(48.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = colors.accent,
                    contentColor = Color.White
                )
            ) {
                Icon(Icons.Filled.Send, contentDescription = "Senden")
            }
        }
    }
}

/*
 * Shows a recorded voice draft before it is sent, with local playback through a MediaPlayer built
 * from the draft's file. Playback state (playing, progress) and the player are all keyed to the
 * draft, so a new draft resets them and disposes the old player. A coroutine keyed to playing
 * samples the position into progress, which LevelBars gets so it can show how far playback has
 * reached. Discard and send both release the player before calling back.
 */
// The voice draft bar: a discard button, a play/pause control, a level meter,
// a duration label and a send button.
@Composable
private fun VoiceDraftBar(draft: VoiceDraft, onDiscard: () -> Unit, onSend: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Both flags are remembered per draft, so switching drafts starts paused at zero.
    var playing by remember(draft) { mutableStateOf(false) }
    var progress by remember(draft) { mutableFloatStateOf(0f) }
    // If the file cannot be opened or prepared, runCatching yields null, and the play button then
    // does nothing while discard and send still work.
    val player = remember(draft) {
        val created = MediaPlayer()
        runCatching {
            created.apply {
                setDataSource(draft.file.absolutePath)
                prepare()
                // Pausing and seeking to 0 on completion lets the next start replay from the
                // beginning. Clearing playing ends the polling loop.
                setOnCompletionListener {
                    playing = false
                    progress = 0f
                    it.pause()
                    it.seekTo(0)
                }
            }
        }.onFailure { created.release() }.getOrNull()
    }
    // Keyed to player, so the player is released when the draft changes or the bar leaves
    // composition.
    DisposableEffect(player) { onDispose { player?.release() } }
    // Polls the playback position while playing
    LaunchedEffect(playing) {
        // Setting playing to false restarts the effect, the loop exits at once and progress keeps
        // its last value, so a pause leaves the meter where it was.
        while (playing && player != null) {
            // Fraction of the clip played, e.g. 1500 ms of 6000 ms gives 0.25. Coercing duration
            // to at least 1 avoids dividing by zero, and any player error maps to 0.
            progress = runCatching { player.currentPosition.toFloat() / player.duration.coerceAtLeast(1) }.getOrDefault(0f)
            delay(50)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Releases playback before handing control back, so audio stops when the draft is dropped.
        IconButton(onClick = {
            player?.release()
            onDiscard()
        }) {
            Canvas(Modifier.size(20.dp)) {
                val sw = 2.dp.toPx()
                val lineColor = colors.textSecondary
                drawLine(lineColor, Offset(4.dp.toPx(), 4.dp.toPx()), Offset(16.dp.toPx(), 16.dp.toPx()), sw)
                drawLine(lineColor, Offset(16.dp.toPx(), 4.dp.toPx()), Offset(4.dp.toPx(), 16.dp.toPx()), sw)
            }
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(24.dp))
                .background(colors.background)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggles between start and pause. Since completion only pauses, start resumes from
            // the current position.
            IconButton(
                onClick = {
                    if (player != null) {
                        if (playing) { player.pause(); playing = false }
                        else { player.start(); playing = true }
                    }
                },
                modifier = Modifier.size(36.dp),
            ) {
                Canvas(Modifier.size(18.dp)) {
                    // Pause glyph: two bars, each a quarter of the width, at the left and right
                    // edges. Otherwise a right-pointing triangle.
                    val barW = size.width / 4f
                    if (playing) {
                        drawRect(colors.textPrimary, Offset(0f, 0f), Size(barW, size.height))
                        drawRect(colors.textPrimary, Offset(size.width - barW, 0f), Size(barW, size.height))
                    } else {
                        val path = Path().apply {
                            moveTo(0f, 0f); lineTo(size.width, size.height / 2f); lineTo(0f, size.height); close()
                        }
                        drawPath(path, colors.textPrimary)
                    }
                }
            }
            // Gets the draft's recorded levels plus the current playback fraction.
            LevelBars(
                draft.levels,
                colors.accent,
                Modifier.weight(1f).height(28.dp),
                progress,
            )
            Spacer(Modifier.width(8.dp))
            // Shows the full recorded length, not the time remaining.
            Text(
                text = formatSeconds((draft.durationMs / 1000).toInt()),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(6.dp))
        }
        Spacer(Modifier.width(6.dp))
        // Like discard, stops and frees the player before the send callback runs.
        FilledIconButton(
            onClick = {
                player?.release()
                onSend()
            },
            modifier = Modifier.size(48.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = colors.accent,
                contentColor = Color.White,
            ),
        ) {
            Canvas(Modifier.size(20.dp)) {
                // A diamond whose points sit at the midpoints of the canvas edges.
                val path = Path().apply {
                    moveTo(size.width / 2f, 0f)
                    lineTo(size.width, size.height / 2f)
                    lineTo(size.width / 2f, size.height)
                    lineTo(0f, size.height / 2f)
                    close()
                }
                drawPath(path, Color.White)
            }
        }
    }
}

/*
 * Composables for a chat screen: a sender color function and a dialog that shows who has read a
 * message. MessageInfoDialog loads the message info once per message id and shows a loading, error
 * or list state through messageInfoContent.
 */
/**
 * Deterministische Nickname-Farbe, aus der userId gehasht.
 */
private fun senderColor(userId: String): Color {
    val palette = listOf(
        Color(0xFF2E7DFF),
        Color(0xFF7C5CFF),
        Color(0xFF00A896),
        Color(0xFFE5578A),
        Color(0xFFF08A24),
        Color(0xFF2FA85A),
        Color(0xFFB0558F),
        Color(0xFF3A9BD9),
    )
    // The mask clears the sign bit, so the index is never negative. A hash of -5 becomes
    // 2147483643, which gives index 3 of the eight colors. String.hashCode depends only on
    // content, so the same id always gets the same color.
    return palette[(userId.hashCode() and 0x7fffffff) % palette.size]
}

/**
 * Info zur Nachricht: "gelesen: …" und "Wird vermisst: …".
 * Wird beim Öffnen des Dialogs geladen.
 */
@Composable
private fun MessageInfoDialog(message: Message, onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Both states are keyed on the message id, so opening the dialog for another message starts
    // again in the loading state.
    var info by remember(message.id) { mutableStateOf<MessageInfo?>(null) }
    var failed by remember(message.id) { mutableStateOf(false) }

    // Runs once per message id. Any exception from the API call shows the error text instead of
    // leaving the dialog loading forever.
    LaunchedEffect(message.id) {
        runCatching { ServiceLocator.api.messageInfo(message.id) }
            .onSuccess { info = it }
            .onFailure { failed = true }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { messageInfoConfirmButton(onDismiss, colors) },
        title = { Text("Nachrichteninfo", color = colors.textPrimary) },
        text = { messageInfoContent(info, failed, colors) },
        containerColor = colors.surfaceElevated,
    )
}

/*
 * Renders the body and OK button of a message info dialog, and styles mentions in message text.
 * messageInfoContent chooses between an error text, a spinner, and read/unread lists built from a
 * MessageInfo, and uses formatInfoTime for each reader's timestamp. withMentions turns plain
 * message text into an AnnotatedString whose resolvable mentions are rewritten and bolded. Colors
 * always come in through SaveChatColors, and nothing is kept between calls.
 */
// Body of the message info dialog: who has read the message and who has not yet.
@Composable
private fun messageInfoContent(
    info: MessageInfo?,
    failed: Boolean,
    c: SaveChatColors,
) {
    // Failure is checked before null, so a failed load shows the error text even though info is
    // still null. A null info without failure means the load is still running, which shows the
    // spinner.
    when {
        failed -> Text("Konnte nicht geladen werden.", color = c.textSecondary)
        info == null -> CircularProgressIndicator(color = c.accent)
        else -> {
            // The 380dp cap with verticalScroll makes long reader lists scroll inside the dialog
            // instead of growing it.
            Column(
                Modifier.heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Gelesen von", color = c.accent, style = MaterialTheme.typography.labelLarge)
                // An empty read list gets a placeholder, while the unread section below is left
                // out entirely when it is empty.
                if (info.readBy.isEmpty()) {
                    Text("Noch niemand", color = c.textSecondary)
                }
                info.readBy.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(
                            fallbackName = r.user.displayName,
                            imageUrl = ServiceLocator.api.mediaUrl(r.user.avatarUrl),
                            size = 30,
                        )
                        Spacer(Modifier.width(10.dp))
                        // Weight makes the name fill the row's remaining width, which pushes the
                        // read time to the right edge.
                        Text(r.user.displayName, color = c.textPrimary, modifier = Modifier.weight(1f))
                        Text(
                            formatInfoTime(r.readAt),
                            color = c.textSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (info.notYet.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Noch nicht gelesen", color = c.textSecondary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    info.notYet.forEach { u: User ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(
                                fallbackName = u.displayName,
                                imageUrl = ServiceLocator.api.mediaUrl(u.avatarUrl),
                                size = 30,
                            )
                            Spacer(Modifier.width(10.dp))
                            // Unread users get no timestamp and use the secondary color instead of
                            // the primary one.
                            Text(u.displayName, color = c.textSecondary)
                        }
                    }
                }
            }
        }
    }
}

// Confirm button of the message info dialog.
@Composable
private fun messageInfoConfirmButton(onConfirm: () -> Unit, c: SaveChatColors) {
    TextButton(onClick = onConfirm) {
        Text("OK", color = c.accent)
    }
}

/**
 * A new formatter is built on every call, in the device's default time zone, and shows day, month,
 * hour and minute with no year.
 */
private fun formatInfoTime(ms: Long): String =
    SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(ms))

// Bolds @username mentions that resolve to a known name, plus @alle / @all.
private fun withMentions(
    text: String,
    usernameToName: Map<String, String>,
    color: Color,
): AnnotatedString {
    // With an empty map nothing is bolded, not even @alle or @all.
    if (usernameToName.isEmpty() || !text.contains('@')) return AnnotatedString(text)
    val pattern = Regex("@([A-Za-z0-9_]{2,32})")
    return buildAnnotatedString {
        var cursor = 0
        for (match in pattern.findAll(text)) {
            // The captured name is lowercased before lookup, so matching ignores case only if the
            // map's keys are lowercase.
            val raw = match.groupValues[1].lowercase()
            // A map entry takes precedence; otherwise both @all and @alle are shown as "@alle".
            val display = usernameToName[raw]
                ?: if (raw == "alle" || raw == "all") "alle" else null
            if (display != null) {
                append(text.substring(cursor, match.range.first))
                withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
                    // The display name replaces the typed username, so "hi @bob!" with bob→Bob
                    // Smith becomes "hi " + bold "@Bob Smith" + "!".
                    append("@$display")
                }
                // Unresolved matches leave the cursor unchanged, so their raw text is copied
                // unchanged by the next append.
                cursor = match.range.last + 1
            }
        }
        // This appends the text after the last replaced mention, or the whole text if nothing
        // matched.
        append(text.substring(cursor))
    }
}

/*
 * Collects the chat screen's top-bar and list callbacks as free functions that take Compose state
 * holders and the ChatViewModel as parameters. Search runs through onOpenSearch,
 * onSearchQueryChange and onCloseSearch, which keep the local query text and the model's search in
 * step. Every hit navigation move passes a target index to goToHit. Calls take two steps: a
 * launcher requests permissions, and then the result handler starts a one-to-one or group call
 * through ServiceLocator. Icon composables supply the German labels and theme tints, and
 * chatMessageList adds the messages and an optional footer to a lazy list.
 */
internal fun onCloseSearch(
    model: ChatViewModel,
    searchQuery: MutableState<String>,
    hitId: MutableState<String?>,
) {
    // Besides closing the model's search, the local query and the highlighted hit id are reset, so
    // a later reopen starts with an empty field and no stale highlight.
    model.closeSearch()
    setSearchQuery(searchQuery, "")
    setHitId(hitId, null)
}

@Composable
internal fun CloseSearchIcon(colors: SaveChatColors) {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Suche schließen",
        tint = colors.textPrimary,
    )
}

internal fun onSearchQueryChange(
    model: ChatViewModel,
    searchQuery: MutableState<String>,
    query: String,
) {
    // The field's text is updated before the search is sent, so the input shows every keystroke.
    setSearchQuery(searchQuery, query)
    model.search(query)
}

@Composable
internal fun SearchPlaceholder(colors: SaveChatColors) {
    Text("Im Chat suchen …", color = colors.textSecondary)
}

internal fun onOlderHit(
    hitIndex: MutableIntState,
    model: ChatViewModel,
    hits: State<List<Message>>,
    hitId: MutableState<String?>,
    showHitList: MutableState<Boolean>,
) {
    // Older and newer differ only in the sign of the step. No bounds check is made here, so on the
    // last hit the index handed on is one past it.
    goToHit(model, hits, hitIndex, hitId, showHitList, currentHitIndex(hitIndex) + 1)
}

@Composable
internal fun OlderHitIcon(colors: SaveChatColors) {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_up),
        contentDescription = "Älterer Treffer",
        modifier = Modifier.size(20.dp),
        tint = colors.textPrimary,
    )
}

internal fun onNewerHit(
    hitIndex: MutableIntState,
    model: ChatViewModel,
    hits: State<List<Message>>,
    hitId: MutableState<String?>,
    showHitList: MutableState<Boolean>,
) {
    // From index 0 this passes -1 to goToHit.
    goToHit(model, hits, hitIndex, hitId, showHitList, currentHitIndex(hitIndex) - 1)
}

@Composable
internal fun NewerHitIcon(colors: SaveChatColors) {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_down),
        contentDescription = "Neuerer Treffer",
        modifier = Modifier.size(20.dp),
        tint = colors.textPrimary,
    )
}

internal fun onToggleHitList(showHitList: MutableState<Boolean>) {
    // Each call flips the current value, so two taps return the list to its earlier state.
    setHitListShown(showHitList, !isHitListShown(showHitList))
}

@Composable
internal fun HitListIcon(colors: SaveChatColors, showHitList: MutableState<Boolean>) {
    // Highlighted while the hit list is open.
    Icon(
        painter = painterResource(R.drawable.ic_list),
        contentDescription = "Trefferliste",
        modifier = Modifier.size(20.dp),
        tint = if (isHitListShown(showHitList)) colors.accent else colors.textSecondary,
    )
}

@Composable
internal fun BackIcon(colors: SaveChatColors) {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Zurück",
        tint = colors.textPrimary,
    )
}

internal fun onAvatarClick(
    isGroup: Boolean,
    onGroupInfo: (String) -> Unit,
    conversationId: String,
    peer: State<User?>,
    onOpenContact: (String) -> Unit,
) {
    // Groups open group info by id. Otherwise the peer's id is used, and nothing happens
    // while the peer is still null.
    if (isGroup) {
        onGroupInfo(conversationId)
    } else {
        peerOf(peer)?.let { onOpenContact(it.id) }
    }
}

internal fun onTitleClick(
    isGroup: Boolean,
    onGroupInfo: (String) -> Unit,
    conversationId: String,
    peer: State<User?>,
    onOpenContact: (String) -> Unit,
) {
    // Same routing as onAvatarClick: group info for groups, the peer's id otherwise, and no
    // action when the peer is null.
    if (isGroup) {
        onGroupInfo(conversationId)
    } else {
        peerOf(peer)
            ?.let { onOpenContact(it.id) }
    }
}

/**
 * The member's id is compared with the signed-in id, so the viewer's own entry reads "Du" instead
 * of their display name.
 */
internal fun memberLabel(myUserId: State<String>, member: GroupMember): CharSequence =
    if (member.user.id == myUserId(myUserId)) "Du" else member.user.displayName

private fun isVideoCall(state: MutableState<Boolean>): Boolean = state.value

private fun setVideoCall(state: MutableState<Boolean>, video: Boolean) {
    state.value = video
}

internal fun onCallPermissionResult(
    isGroup: Boolean,
    groupId: String,
    videoCall: MutableState<Boolean>,
    peer: State<User?>,
    granted: Map<String, Boolean>,
) {
    // Only the audio grant decides. A map lookup yields Boolean?, so a missing entry is null and
    // no call starts. The camera entry is not consulted, so the mode comes only from the stored
    // videoCall flag.
    if (granted["android.permission.RECORD_AUDIO"] == true) {
        if (isGroup) {
            ServiceLocator.groupCalls.start(groupId, isVideoCall(videoCall))
        } else {
            peerOf(peer)?.let { ServiceLocator.calls.startCall(it, isVideoCall(videoCall)) }
        }
    }
}

internal fun onOpenSearch(model: ChatViewModel, searchQuery: MutableState<String>) {
    // The query is cleared before the model opens search, so the field starts out empty.
    setSearchQuery(searchQuery, "")
    model.openSearch()
}

@Composable
internal fun SearchIcon(colors: SaveChatColors) {
    Icon(
        Icons.Filled.Search,
        "Im Chat suchen",
        modifier = Modifier.size(22.dp),
        tint = colors.textSecondary,
    )
}

internal fun onAudioCall(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoCall: MutableState<Boolean>,
) {
    // The flag is stored before launching because the permission result arrives later in
    // onCallPermissionResult, which reads this flag to choose between audio and video.
    setVideoCall(videoCall, false)
    launcher.launch(arrayOf("android.permission.RECORD_AUDIO"))
}

@Composable
internal fun CallIcon(colors: SaveChatColors) {
    Icon(
        painter = painterResource(R.drawable.ic_call),
        contentDescription = "Anrufen",
        modifier = Modifier.size(22.dp),
        tint = colors.accent,
    )
}

internal fun onVideoCall(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoCall: MutableState<Boolean>,
) {
    setVideoCall(videoCall, true)
    // Video needs both grants, yet the result handler checks only RECORD_AUDIO.
    launcher.launch(arrayOf("android.permission.RECORD_AUDIO", "android.permission.CAMERA"))
}

@Composable
internal fun VideoCallIcon(colors: SaveChatColors) {
    Icon(
        painter = painterResource(R.drawable.ic_videocall),
        contentDescription = "Videoanruf",
        modifier = Modifier.size(22.dp),
        tint = colors.accent,
    )
}

internal fun onGroupCallPermissionResult(
    groupId: String,
    call: Pair<*, Boolean>,
    granted: Map<String, Boolean>,
) {
    if (granted["android.permission.RECORD_AUDIO"] == true) {
        // Only the pair's second value, the video flag, is used. Its first value is ignored here.
        ServiceLocator.groupCalls.start(groupId, call.second)
    }
}

internal fun requestGroupCallPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    call: Pair<*, Boolean>,
) {
    // The camera is only requested for video calls.
    launcher.launch(
        if (call.second) {
            arrayOf("android.permission.RECORD_AUDIO", "android.permission.CAMERA")
        } else {
            arrayOf("android.permission.RECORD_AUDIO")
        },
    )
}

internal fun onHitSelected(
    hits: List<Message>,
    model: ChatViewModel,
    hitsState: State<List<Message>>,
    hitIndex: MutableIntState,
    hitId: MutableState<String?>,
    showHitList: MutableState<Boolean>,
    message: Message,
) {
    // indexOfFirst matches by id and returns -1 when the message is not among the hits. For
    // example, if hits holds ids a, b, c, then selecting b passes 1 and selecting an unknown id
    // passes -1.
    goToHit(model, hitsState, hitIndex, hitId, showHitList, hits.indexOfFirst { it.id == message.id })
}

internal fun onPinClick(model: ChatViewModel, message: Message) {
    // Pins use the model's jumpTo directly and leave the search hit state untouched.
    model.jumpTo(message)
}

internal fun onUnpin(model: ChatViewModel) {
    // Passing null to pin clears the pinned message.
    model.pin(null)
}

internal fun LazyListScope.chatMessageList(
    messages: State<List<Message>>,
    footerShown: State<Boolean>,
    footer: @Composable LazyItemScope.() -> Unit,
    messageItem: @Composable LazyItemScope.(index: Int, message: Message) -> Unit,
) {
    // Items are keyed by message id, so Compose keeps each row's state when messages are added or
    // moved. The lazy list rejects duplicate keys, so ids must be unique within the list.
    itemsIndexed(messagesOf(messages), key = { _, m -> m.id }) { index, message ->
        messageItem(index, message)
    }
    // The footer is a separate item after all messages, so it sits at the list's end and is not
    // part of the index sequence given to messageItem.
    if (showFooter(footerShown)) {
        item { footer() }
    }
}

/*
 * Small composables for the chat screen's input bar and message list: a send-click handler, input
 * placeholder, trailing and backup icons, an animated typing indicator and a day separator. The
 * send handler and the trailing icon both branch on whether the draft is blank, so the mic icon
 * appears exactly when a tap would start the voice path. Colors come either as a passed-in
 * SaveChatColors or from SaveChatTheme.colors.
 */
// With an empty draft the send button records a voice message, so it asks for the microphone permission first.
private fun onSendClick(vm: ChatViewModel, voiceLauncher: ManagedActivityResultLauncher<String, Boolean>,
                        draft: androidx.compose.runtime.State<String>) {
    // isNotBlank treats a whitespace-only draft like "  " as empty, so such a tap asks for the
    // microphone permission instead of sending.
    if (draft.value.isNotBlank() || vm.editing.value != null) vm.send() else voiceLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

@Composable private fun PlaceholderText(colors: SaveChatColors) {
    Text("Nachricht", color = colors.textSecondary)
}

@Composable private fun TrailingIcon(editing: androidx.compose.runtime.State<Message?>,
                                     draft: androidx.compose.runtime.State<String>) {
    // The editing check runs first, so while a message is being edited the save icon shows even if
    // the draft is blank; only then do text and blank drafts pick send or mic.
    when {
        editing.value != null -> Icon(Icons.Filled.Check, "Änderung speichern")
        draft.value.isNotBlank() -> Icon(Icons.AutoMirrored.Filled.Send, "Senden")
        else -> Icon(painterResource(R.drawable.ic_mic), "Sprachnachricht aufnehmen",
            modifier = Modifier.size(22.dp))
    }
}

@Composable private fun BackupIcon(colors: SaveChatColors) {
    Icon(painterResource(R.drawable.ic_backup), "Aus dem Backup senden",
        modifier = Modifier.size(22.dp), tint = colors.textSecondary)
}

@Composable
private fun TypingBubble() {
    val colors = SaveChatTheme.colors
    // A single infinite transition drives all three dots, so they share one running clock.
    val transition = rememberInfiniteTransition(label = "typing")
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The shape takes top-start, top-end, bottom-end and bottom-start radii, so only the
        // bottom-start corner is tighter at 6dp, drawn in the other-party bubble color.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, 6.dp))
                .background(colors.bubbleOther)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each dot fades between 0.3 and 1 over 600 ms and reverses, with starts staggered by
            // index: 0 ms, 200 ms and 400 ms, giving a rolling wave.
            repeat(3) { index ->
                val alpha = transition.animateFloat(
                    initialValue = 0.3f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(600, delayMillis = index * 200), RepeatMode.Reverse),
                    label = "dot$index",
                )
                // Reading alpha.value here makes each dot redraw as its animated alpha changes.
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(colors.textSecondary.copy(alpha = alpha.value)),
                )
            }
        }
    }
}

@Composable
internal fun DayDivider(millis: Long) {
    val colors = SaveChatTheme.colors
    // Full width with centered content keeps the date label in the middle of the list row.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(
            text = formatDayHeader(millis),
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surfaceElevated)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelSmall,
            color = colors.textSecondary,
        )
    }
}

/*
 * Provides two private composables that draw Material3 icons from drawable resources, with German
 * content descriptions for accessibility and tints from either the Material color scheme or the
 * passed SaveChatColors.
 */
// Icons used by the voice recording bar: one toggles between the resume and pause icons,
// the other draws the stop icon.
@Composable
private fun voiceRecordingPauseToggleIcon(paused: Boolean, colors: SaveChatColors) {
    // A paused recording shows the mic icon in the theme's error color so it stands out; a running
    // recording shows the pause icon in the primary text color.
    if (paused) Icon(
        painter = painterResource(R.drawable.ic_mic),
        contentDescription = "Weiter aufnehmen",
        tint = MaterialTheme.colorScheme.error
    ) else Icon(
        painter = painterResource(R.drawable.ic_pause),
        contentDescription = "Pause",
        tint = colors.textPrimary
    )
}

@Composable
private fun voiceRecordingStopIcon(colors: SaveChatColors) {
    // This icon takes no paused flag, so it always looks the same and is tinted with
    // colors.textPrimary.
    Icon(
        painter = painterResource(R.drawable.ic_stop),
        contentDescription = "Anhören",
        tint = colors.textPrimary
    )
}

/*
 * Shows a reminder dialog for one chat message and sends the chosen trigger time to the API. The
 * user picks either a quick preset or a custom date and then a time. The remembered flag
 * showCustom decides which dialog is drawn: false shows the preset list, true shows the picker
 * flow, which has its own step counter. Every path ends in the local setReminder helper, which
 * converts the zoned time to epoch milliseconds, calls the API in a coroutine, reports the result
 * in a toast and closes the dialog through onDismiss.
 */
// Erinnerungs-Dialog: Quick-Optionen + manueller Datum/Zeit-Picker.
@Composable
private fun RemindDialog(msg: Message, onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    // The reminder request runs in this composition-bound scope, so the click handler itself never
    // blocks on the network call.
    val scope = rememberCoroutineScope()
    // Remembered, so once the user taps the custom row the picker flow stays on screen across
    // recompositions until the dialog is dismissed.
    var showCustom by remember { mutableStateOf(false) }
    val zone = ZoneId.systemDefault()
    // Each recomposition reads the clock again, so every preset below is computed from this
    // snapshot in the system default zone.
    val now = ZonedDateTime.now(zone)

    // Eine Funktion, die einen Zeitpunkt setzt und den Dialog schließt.
    fun setReminder(triggerAt: ZonedDateTime) = remindDialogSet(scope, onDismiss, msg, context, triggerAt)

    @OptIn(ExperimentalMaterial3Api::class)
    if (showCustom) {
        // DateTimePicker — erst Datum, dann Zeit.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
        val timePickerState = rememberTimePickerState(
            initialHour = (now.hour + 1) % 24,
            initialMinute = 0,
            is24Hour = true,
        )
        // Picker stage: 0 shows the date dialog and 1 shows the time dialog; the value is only
        // held while the custom branch stays in composition.
        var step by remember { mutableIntStateOf(0) }

        if (step == 0) {
            DatePickerDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = { step = 1 }) { Text("Weiter") }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
            ) { DatePicker(state = datePickerState) }
            // The early return keeps the quick-options dialog below from also being drawn while a
            // picker is open.
            return
        } else {
            AlertDialog(
                onDismissRequest = onDismiss,
                containerColor = colors.surfaceElevated,
                text = { TimePicker(state = timePickerState) },
                confirmButton = {
                    TextButton(onClick = {
                        val ms = datePickerState.selectedDateMillis ?: return@TextButton
                        val date = java.time.Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                        val triggerAt = date.atTime(timePickerState.hour, timePickerState.minute).atZone(zone)
                        setReminder(triggerAt)
                    }) { Text("Setzen", color = colors.textPrimary) }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen", color = colors.textMuted) } },
            )
            // Same early return as above, so only the time picker is shown at this stage.
            return
        }
    }

    // Heute Abend nur anbieten, wenn 19:00 noch mehr als 10 Minuten entfernt ist.
    val evening = now.withHour(19).withMinute(0).withSecond(0).takeIf { it.isAfter(now.plusMinutes(10)) }
    // This is always the next calendar day at 09:00, whatever the current time is.
    val tomorrowMorning = now.plusDays(1).withHour(9).withMinute(0).withSecond(0)

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surfaceElevated,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen", style = MaterialTheme.typography.labelMedium, color = colors.textMuted)
            }
        },
        title = {
            Column {
                Text(
                    "Erinnerung",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                )
                Text("Auf dem Handy als Erinnerung speichern", style = MaterialTheme.typography.labelSmall, color = colors.textTertiary)
            }
        },
        text = {
            val quickOptions = buildList<Pair<String, ZonedDateTime>> {
                add("In 1 Stunde" to now.plusHours(1))
                // Only the evening preset is optional, so the list holds two or three entries.
                if (evening != null) add("Heute Abend · 19:00" to evening)
                add("Morgen · 09:00" to tomorrowMorning)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for ((label, ts) in quickOptions) {
                    // The day text is taken from the label's prefix; "In 1 Stunde" matches neither
                    // prefix, so its row reads " · 15:30" when now is 14:30.
                    val day = if (label.startsWith("Heute")) "Heute" else if (label.startsWith("Morgen")) "Morgen" else ""
                    val time = ts.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { setReminder(ts) }.padding(vertical = 10.dp, horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("$day · $time", style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                            Text(label, style = MaterialTheme.typography.labelSmall, color = colors.textMuted)
                        }
                        Icon(
                            imageVector = Icons.Filled.ChevronRight,
                            contentDescription = null,
                            tint = colors.textMuted,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { showCustom = true }.padding(vertical = 10.dp, horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Eigene Zeit …", style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                        Text("Datum und Uhrzeit wählen", style = MaterialTheme.typography.labelSmall, color = colors.textMuted)
                    }
                    Icon(
                        imageVector = Icons.Filled.CalendarToday,
                        contentDescription = null,
                        tint = colors.textMuted,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        },
    )
}

// Eine Funktion, die einen Zeitpunkt setzt und den Dialog schließt.
private fun remindDialogSet(scope: CoroutineScope, onDismiss: () -> Unit, msg: Message, context: Context, triggerAt: ZonedDateTime) {
    scope.launch {
        // runCatching turns any exception from remindMessage into a failed Result, so one of
        // the two toasts below always appears instead of the coroutine crashing.
        val result = runCatching { ServiceLocator.api.remindMessage(msg.id, triggerAt.toInstant().toEpochMilli()) }
        if (result.isSuccess) {
            Toast.makeText(context, "Erinnerung: ${triggerAt.format(java.time.format.DateTimeFormatter.ofPattern("EEE, d. MMM 'um' HH:mm", java.util.Locale.GERMANY))}", Toast.LENGTH_SHORT).show()
        }
        if (result.isFailure) {
            Toast.makeText(context, "Erinnerung nicht gespeichert", Toast.LENGTH_SHORT).show()
        }
        // Closing the dialog ends [scope], so it closes only once the request has finished.
        onDismiss()
    }
}

private fun remindDialogSetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Builds the parts of a reminder dialog: a title, a column of preset options, cancel buttons, and
 * the confirm handling for a custom date and time picker. Each preset computes a ZonedDateTime
 * from the now, tonight or tomorrowMorning values it is given and passes it to remindDialogSet
 * with the scope, dismiss callback, message and context. The last option sets showPicker to true
 * instead, and remindDialogPickedConfirm is the confirm path once a date and time are chosen. A
 * separate extension styles every case-insensitive match of a search query in an AnnotatedString.
 */
// The reminder dialog's buttons and options, the date and time pick handling,
// and the helper that highlights a search query.
// Members used here but declared elsewhere in this file:
// private fun remindDialogSetFlag(state: MutableState<Boolean>, z: Boolean)
// private fun remindDialogSet(scope: CoroutineScope, function: () -> Unit, message: Message, context: Context, time: ZonedDateTime)

// Confirm action of the date and time picker.
@OptIn(ExperimentalMaterial3Api::class)
private fun remindDialogPickedConfirm(
    dateState: DatePickerState,
    timeState: TimePickerState,
    zone: ZoneId,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    message: Message,
    context: Context
) {
    // The picked day is read in UTC, then combined with the picked time in the given zone
    val time = Instant.ofEpochMilli(dateState.selectedDateMillis ?: System.currentTimeMillis())
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .atTime(timeState.hour, timeState.minute)
        .atZone(zone)
    // If no day is selected, the current moment is used instead. The reminder then falls on
    // today's UTC date at the picked hour and minute.
    remindDialogSet(scope, onDismiss, message, context, time)
}

/**
 * This label sits in a RowScope, so it is meant as the content of a button row.
 */
@Composable
private fun RowScope.RemindDialogOkLabel(colors: SaveChatColors) {
    Text("OK", color = colors.accent)
}

/**
 * Cancel button for the picker view. It only calls onDismiss and sets no reminder.
 */
@Composable
private fun RemindDialogPickerDismissButton(onDismiss: () -> Unit, colors: SaveChatColors) {
    TextButton(onClick = onDismiss) {
        Text("Abbrechen", color = colors.textSecondary)
    }
}

@Composable
private fun RemindDialogTitle(colors: SaveChatColors) {
    Text("Erinnere mich \u2026", color = colors.textPrimary)
}

/**
 * tomorrowMorning must be non-null whenever this is shown, because its option always unwraps it
 * with !!. A null tonight only hides the evening option.
 */
@Composable
private fun RemindDialogOptions(
    scope: CoroutineScope,
    message: Message,
    context: Context,
    onDismiss: () -> Unit,
    now: ZonedDateTime,
    tonight: ZonedDateTime?,
    tomorrowMorning: ZonedDateTime?,
    colors: SaveChatColors,
    showPicker: MutableState<Boolean>
) {
    Column {
        // This local composable gives every option the same style, and the full-width row is the
        // click target.
        @Composable
        fun Option(label: String, onClick: () -> Unit) {
            Text(
                label,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(vertical = 12.dp),
                color = colors.textPrimary
            )
        }

        // Each handler is remembered and rebuilt only when its captured inputs change. The offset
        // counts from the passed now, not from the click time, so a now of 14:05 gives 15:05.
        Option(
            "in 1 Stunde",
            remember(scope, message, context, onDismiss, now) {
                { remindDialogSet(scope, onDismiss, message, context, now.plusHours(1)) }
            }
        )
        // Only offered while this evening is still ahead
        if (tonight != null) {
            Option(
                "heute Abend (19:00)",
                remember(scope, message, context, onDismiss, tonight) {
                    { remindDialogSet(scope, onDismiss, message, context, tonight) }
                }
            )
        }
        // If this is clicked while tomorrowMorning is null, !! throws a NullPointerException.
        Option(
            "morgen fr\u00fch (9:00)",
            remember(scope, message, context, onDismiss, tomorrowMorning) {
                { remindDialogSet(scope, onDismiss, message, context, tomorrowMorning!!) }
            }
        )
        // plusWeeks keeps the same wall-clock time seven days later in the zone of now.
        Option(
            "in einer Woche",
            remember(scope, message, context, onDismiss, now) {
                { remindDialogSet(scope, onDismiss, message, context, now.plusWeeks(1)) }
            }
        )
        // This handler is remembered with no keys, so it keeps the first showPicker state it
        // captured. It sets no reminder and does not dismiss.
        Option(
            "Datum und Uhrzeit w\u00e4hlen \u2026",
            remember { { remindDialogSetFlag(showPicker, true) } }
        )
    }
}

@Composable
private fun RemindDialogDismissButton(onDismiss: () -> Unit, colors: SaveChatColors) {
    TextButton(onClick = onDismiss) {
        Text("Abbrechen", color = colors.textSecondary)
    }
}

// Marks every case-insensitive occurrence of the query.
private fun AnnotatedString.withHighlight(query: String?): AnnotatedString {
    // A null, empty or whitespace-only query returns the receiver unchanged.
    if (query.isNullOrBlank()) return this
    // Both strings are lowercased with Locale.ROOT, so matching does not depend on the device
    // locale. Indexes found in lowerText are used as offsets into the original text.
    val lowerText = text.lowercase(Locale.ROOT)
    val lowerQuery = query.lowercase(Locale.ROOT)
    var index = lowerText.indexOf(lowerQuery)
    if (index < 0) return this
    // Building from this keeps the existing spans, and the highlights are layered on top of them.
    val builder = AnnotatedString.Builder(this)
    while (index >= 0) {
        val background = Color(0xFFFFC53D).copy(alpha = 0.55f)
        val foreground = Color(0xFF111111)
        builder.addStyle(
            SpanStyle(color = foreground, background = background),
            index,
            index + lowerQuery.length
        )
        // The search resumes after the end of each match, so matches never overlap. For example,
        // "aaa" with the query "aa" highlights only 0 to 2.
        index = lowerText.indexOf(lowerQuery, index + lowerQuery.length)
    }
    return builder.toAnnotatedString()
}

/*
 * Top-level helpers unwrap Compose state holders for the chat screen, returning the current value
 * of a State or writing a new value into a MutableState, MutableIntState or MutableFloatState.
 * Each function only reads or assigns the value, so callers control when and where state changes.
 * They keep no state of their own and need no call order. A read inside composition or a snapshot
 * observer subscribes that caller to later changes.
 */
/**
 * Reading state.value here rather than holding the Boolean lets the composable that calls it
 * recompose when the flag flips.
 */
private fun isSending(state: State<Boolean>): Boolean = state.value

internal fun chatScreenConversation(state: State<Conversation>): Conversation = state.value

private fun chatScreenStringMap(state: State<Map<String, String>>): Map<String, String> = state.value

/**
 * Replaces the whole Message in one snapshot write, so observers never see a partly updated
 * message.
 */
internal fun setChatScreenMessage1(state: MutableState<Message>, message: Message) {
    state.value = message
}

internal fun setChatScreenMessage2(state: MutableState<Message>, message: Message) {
    state.value = message
}

internal fun draftText(state: State<String>): String = state.value

private fun chatScreenText2(state: State<String>): String = state.value

private fun chatScreenText3(state: State<String>): String = state.value

private fun chatScreenFlag2(state: State<Boolean>): Boolean = state.value

private fun chatScreenText4(state: State<String>): String = state.value

private fun chatScreenMessage1(state: State<Message>): Message = state.value

private fun chatScreenFlag3(state: State<Boolean>): Boolean = state.value

private fun chatScreenCount(state: State<Int>): Int = state.value

/**
 * Returns the same list reference the state holds, without copying.
 */
private fun chatScreenLevels(state: State<List<Float>>): List<Float> = state.value

private fun chatScreenFlag4(state: State<Boolean>): Boolean = state.value

private fun chatScreenVoiceDraft(state: State<VoiceDraft>): VoiceDraft = state.value

private fun chatScreenMessage2(state: State<Message>): Message = state.value

private fun chatScreenUris(state: State<List<Uri>>): List<Uri> = state.value

private fun chatScreenMessage3(state: State<Message>): Message = state.value

/**
 * An empty list comes back as is; this helper adds no null or empty handling.
 */
private fun chatScreenMessages(state: State<List<Message>>): List<Message> = state.value

internal fun chatScreenMessage4(state: State<Message>): Message = state.value

private fun chatScreenConversations(state: State<List<Conversation>>): List<Conversation> = state.value

private fun chatScreenFlag5(state: State<Boolean>): Boolean = state.value

internal fun setChatScreenMessage3(state: MutableState<Message>, message: Message) {
    state.value = message
}

internal fun setChatScreenMessage4(state: MutableState<Message>, message: Message) {
    state.value = message
}

private fun setChatScreenText1(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing through intValue stores a primitive int, avoiding the boxing a MutableState<Int> would
 * need.
 */
private fun setChatScreenCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setChatScreenText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setChatScreenText3(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The map is returned as held, so callers look up each call by its String key themselves.
 */
private fun activeGroupCallsOf(state: State<Map<String, ActiveGroupCall>>): Map<String, ActiveGroupCall> = state.value

private fun multiplexCallState(state: State<GroupCallState>): GroupCallState = state.value

private fun multiplexIsOpen(state: State<Boolean>): Boolean = state.value

private fun multiplexDotPhase(state: State<Float>): Float = state.value

private fun multiplexWaveformProgress(state: State<Float>): Float = state.value

private fun multiplexLevelPulse(state: State<Float>): Float = state.value

/**
 * floatValue stores the number unboxed and unchanged, with no clamping of out-of-range progress.
 */
private fun multiplexProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

// Releases the voice-draft player when the effect leaves the composition.
internal fun multiplexPlayerEffect(player: MediaPlayer, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose(player::release)

/**
 * Assigning a new MessageInfo replaces the previous one entirely rather than merging fields.
 */
private fun setMessageInfo(state: MutableState<MessageInfo>, info: MessageInfo) {
    state.value = info
}

/**
 * The Int is stored as given, with no range check on the choice.
 */
private fun setRemindChoice(state: MutableIntState, value: Int) {
    state.intValue = value
}
