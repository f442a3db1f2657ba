/*
 * Collects the chat screen's top-bar and list callbacks as free functions that take Compose state
 * holders and the ChatViewModel as parameters. Search runs through onOpenSearch,
 * onSearchQueryChange and onCloseSearch, which keep the local query text and the model's search in
 * step. Every hit navigation move passes a target index to goToHit. Calls take two steps: a
 * launcher requests permissions, and then the result handler starts a one-to-one or group call
 * through ServiceLocator. Icon composables supply the German labels and theme tints, and
 * chatMessageList adds the messages and an optional footer to a lazy list.
 */
package de.obsavel.savechat.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.GroupMember
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.theme.SaveChatColors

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
    messages: State<List<Message>>,
    hitId: MutableState<String?>,
    showHitList: MutableState<Boolean>,
) {
    // Older and newer differ only in the sign of the step. No bounds check is made here, so on the
    // last hit the index handed on is one past it.
    goToHit(model, messages, hitIndex, hitId, showHitList, currentHitIndex(hitIndex) + 1)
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
    messages: State<List<Message>>,
    hitId: MutableState<String?>,
    showHitList: MutableState<Boolean>,
) {
    // From index 0 this passes -1 to goToHit.
    goToHit(model, messages, hitIndex, hitId, showHitList, currentHitIndex(hitIndex) - 1)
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

internal fun onPrimaryAction(
    isGroup: Boolean,
    onGroupInfo: (String) -> Unit,
    groupId: String,
    user: State<User?>,
    onUserClick: (String) -> Unit,
) {
    // Groups open group info by id. Otherwise the current user's id is used, and nothing happens
    // while the user is still null.
    if (isGroup) {
        onGroupInfo(groupId)
    } else {
        currentUser(user)?.let { onUserClick(it.id) }
    }
}

internal fun onSecondaryAction(
    isGroup: Boolean,
    onGroupInfo: (String) -> Unit,
    groupId: String,
    user: State<User?>,
    onUserClick: (String) -> Unit,
) {
    // Same routing as onPrimaryAction: group info for groups, the user's id otherwise, and no
    // action when the user is null.
    if (isGroup) {
        onGroupInfo(groupId)
    } else {
        currentUser(user)
            ?.let { onUserClick(it.id) }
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
    user: State<User?>,
    granted: Map<String, Boolean>,
) {
    // Only the audio grant decides. A map lookup yields Boolean?, so a missing entry is null and
    // no call starts. The camera entry is not consulted, so the mode comes only from the stored
    // videoCall flag.
    if (granted["android.permission.RECORD_AUDIO"] == true) {
        if (isGroup) {
            ServiceLocator.groupCalls.start(groupId, isVideoCall(videoCall))
        } else {
            currentUser(user)?.let { ServiceLocator.calls.startCall(it, isVideoCall(videoCall)) }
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
    messages: State<List<Message>>,
    hitIndex: MutableIntState,
    hitId: MutableState<String?>,
    showHitList: MutableState<Boolean>,
    message: Message,
) {
    // indexOfFirst matches by id and returns -1 when the message is not among the hits. For
    // example, if hits holds ids a, b, c, then selecting b passes 1 and selecting an unknown id
    // passes -1.
    goToHit(model, messages, hitIndex, hitId, showHitList, hits.indexOfFirst { it.id == message.id })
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
