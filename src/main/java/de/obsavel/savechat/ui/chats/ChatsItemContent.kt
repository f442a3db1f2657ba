/*
 * Builds one chat-list row by reading the conversation at index i and deriving from the shared
 * State holders its story status, typing flags and the current user's id. It then hands these,
 * along with remembered click and toggle callbacks, to ConversationRow. Reading each State's value
 * inside invoke makes the row recompose when those holders change.
 */
package de.obsavel.savechat.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.StoryGroup

// Rendert eine Chat-Zeile aus `items[i]`.
internal class ChatsItemContent(
    private val items: List<Conversation>,
    private val onOpenChat: (String) -> Unit,
    private val onOpenContact: (String) -> Unit,
    private val vm: ChatsViewModel,
    private val storyGroupsState: State<List<StoryGroup>>,
    private val typingState: State<Set<String>>,
    private val typingWhoState: State<Map<String, String>>,
    private val myIdState: State<String>,
) {
    // A class cannot implement a composable function type, so the list calls this from its lambda.
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must lie within items' bounds, or the list lookup throws.
        val conversation = items[i]
        // Story-Status des Peers: 0 = keine Stories (oder Gruppe),
        // 1 = alle gesehen, 2 = ungesehene Stories vorhanden.
        val storyState = if (conversation.isGroup) 0 else {
            // Only the first story group whose user matches the peer is used.
            val storyGroup = storyGroupsState.value.firstOrNull { x -> x.user.id == conversation.peer.id }
            when {
                storyGroup == null -> 0
                // For example, three viewed stories give 1 and one unviewed story gives 2. An
                // empty stories list also gives 1, because all() is true on an empty list.
                storyGroup.stories.all { s -> s.viewed } -> 1
                else -> 2
            }
        }
        val peerTyping = typingState.value.contains(conversation.id)
        // The typing member's id is resolved through memberName, and a missing entry leaves the
        // name null.
        val typerName = if (conversation.isGroup) typingWhoState.value[conversation.id]?.let { id -> conversation.memberName(id) } else null
        val myId = myIdState.value
        val onOpenChatC = remember(onOpenChat, conversation) { { onOpenChat(conversation.id) } }
        val onOpenContactC = remember(conversation, onOpenChat, onOpenContact) {
            {
                // In a group row, tapping the contact opens the chat rather than a contact.
                if (conversation.isGroup) onOpenChat(conversation.id) else onOpenContact(conversation.peer.id)
            }
        }
        // Each toggle captures the conversation at remember time, so a new conversation object
        // rebuilds the lambda.
        val onTogglePinnedC = remember(vm, conversation) { { vm.togglePinned(conversation) } }
        val onToggleMutedC = remember(vm, conversation) { { vm.toggleMuted(conversation) } }
        val onToggleArchivedC = remember(vm, conversation) { { vm.toggleArchived(conversation) } }

        ConversationRow(
            conv = conversation,
            storyState = storyState,
            peerTyping = peerTyping,
            typingName = typerName,
            myId = myId,
            onOpenChat = onOpenChatC,
            onOpenContact = onOpenContactC,
            onTogglePinned = onTogglePinnedC,
            onToggleMuted = onToggleMutedC,
            onToggleArchived = onToggleArchivedC,
        )
    }
}
