/*
 * Renders the list entry at index i: it derives a day divider and sender-grouping flags from
 * neighbouring messages, then hands everything to MessageRow. The message comes from items, but
 * its neighbours come from messages() at i-1 and i+1, so both lists are expected to share the same
 * order. Actions either call the ChatViewModel or store the message in one of the passed
 * MutableState holders. Each callback is wrapped in remember, keyed on the message, so its lambda
 * instance is kept across recompositions until its keys change.
 */
package de.obsavel.savechat.ui.chat

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager

import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message

import java.util.HashSet

/** Eine Zeile der Nachrichtenliste: bei Tageswechsel ein Tagestrenner, danach die Nachricht. */
@Composable
fun LazyItemScope.MessageItemContent(
    items: List<Message>,
    openedAt: Long,
    animatedIds: HashSet<String>,
    messages: () -> List<Message>,
    myId: () -> String,
    pinned: () -> Message?,
    conv: () -> Conversation?,
    isGroup: Boolean,
    highlightQuery: String,
    currentHitId: () -> String?,
    mentionNames: Map<String, String>,
    context: Context,
    playback: AudioPlayback,
    vm: ChatViewModel,
    onOpenImage: ((Message) -> Unit)?,
    clipboard: ClipboardManager,
    remindFor: MutableState<Message?>,
    infoFor: MutableState<Message?>,
    forwarding: MutableState<Message?>,
    deleting: MutableState<Message?>,
    i: Int,
) {
    val msg = items[i]
    val list = messages()
    val prev = list.getOrNull(i - 1)
    val next = list.getOrNull(i + 1)
    val mine = msg.senderId == myId()
    // The first message in the list, or one sent on a different day than its predecessor, starts a
    // new day and gets a divider.
    val dayStart = prev == null || !sameDay(prev.sentAt, msg.sentAt)
    // Nachrichten desselben Absenders mit höchstens 5 Minuten Abstand bilden eine Gruppe
    val groupedWithPrev = !dayStart &&
        prev?.senderId == msg.senderId &&
        msg.sentAt - prev.sentAt <= 300_000L
    // This mirrors the check against the previous message, but tests the day explicitly because
    // dayStart only covers the boundary before msg, so a message at 23:58 and the next one at
    // 00:01 on the following day stay separate.
    val groupedWithNext = next != null &&
        next.senderId == msg.senderId &&
        sameDay(msg.sentAt, next.sentAt) &&
        next.sentAt - msg.sentAt <= 300_000L

    // add returns false for an id already in the set, so a message newer than the chat opening
    // animates only once; older messages short-circuit and are never added.
    val appearAnim = msg.sentAt > openedAt && animatedIds.add(msg.id)

    Column(
        modifier = Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (dayStart) DayDivider(msg.sentAt)
        val isHit = msg.id == currentHitId()
        val myIdNow = myId()
        // Names appear only above the first bubble of another member's run in a group chat.
        val senderLabel = if (isGroup && !mine && !groupedWithPrev) {
            conv()?.memberName(msg.senderId)
        } else {
            null
        }
        // A reply to one's own message shows "Du"; in a one-to-one chat the other sender stays
        // unnamed.
        val replySenderName = msg.replyToSenderId?.let { sid ->
            when {
                sid == myId() -> "Du"
                isGroup -> conv()?.memberName(sid)
                else -> null
            }
        }
        val onReadInfo = if (isGroup && mine) {
            remember(msg) { { infoFor.value = msg } }
        } else {
            null
        }
        val onRemind = remember(msg) { { remindFor.value = msg } }
        val onReply = remember(vm, msg) { { vm.startReply(msg) } }
        val onReact = remember(vm, msg) { { emoji: String -> vm.react(msg.id, emoji) } }
        val isPinned = pinned()?.id == msg.id
        // The copied text is built with the current user id as it is when the action runs.
        val onCopy = remember(clipboard, msg, vm) {
            {
                clipboard.setText(
                    androidx.compose.ui.text.AnnotatedString(msg.previewText(vm.myUserId.value)),
                )
            }
        }
        val onSelect = remember(vm, msg) { { vm.enterSelection(msg) } }
        val onDelete = remember(msg) { { deleting.value = msg } }
        val onForward = remember(msg) { { forwarding.value = msg } }
        // This reads pinned() at click time rather than isPinned, so the toggle acts on whatever
        // is pinned when tapped.
        val onPin = remember(vm, msg, pinned) {
            { if (pinned()?.id == msg.id) vm.unpinMessage() else vm.pinMessage(msg) }
        }
        val onSaveToGallery = remember(vm, msg) { { vm.saveImageToGallery(msg) } }
        val onOpenApp = remember(vm, msg) { { vm.openInApp(msg) } }

        MessageRow(
            highlightQuery,
            isHit,
            appearAnim,
            msg,
            mine,
            myIdNow,
            senderLabel,
            replySenderName,
            onReadInfo,
            onRemind,
            mentionNames,
            !groupedWithPrev,
            !groupedWithNext,
            context,
            playback,
            onReply,
            onReact,
            onOpenImage,
            isPinned,
            onCopy,
            onSelect,
            onDelete,
            onForward,
            onPin,
            onSaveToGallery,
            onOpenApp,
            onEdit = remember(vm, msg) { StartEditAction(vm, msg) },
            onStar = remember(vm, msg) { StarMessageAction(vm, msg) },
            onOpenViewOnce = remember(vm, msg) { OpenViewOnceAction(vm, msg) },
        )
    }
}
