/*
 * Draws one group member row inside a lazy list and connects its open-contact, admin-toggle and
 * remove actions to the member at the given index. The toggle and remove actions start work on the
 * given coroutine scope and report progress through the shared busy and error states.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.GroupMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.GroupMemberItem(
    items: List<GroupMember>,
    index: Int,
    conv: Conversation,
    onOpenContact: (GroupMember) -> Unit,
    scope: CoroutineScope,
    conversationId: String,
    myId: State<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
        val m = items[index]
        val isMe = m.user.id == myId.value
        // Whether management controls show depends on whether the current user is an admin of the
        // conversation, not on this member's role.
        val canManage = conv.amAdmin
        // The lambda is remembered per callback and member, so the row gets the same lambda object
        // across recompositions.
        val openContact = remember(onOpenContact, m) { { onOpenContact(m) } }
        // This is rebuilt only when the scope, conversation or member changes. The launched call
        // is not awaited here.
        val toggleAdmin = remember(scope, conversationId, m) {
            {
                scope.launch { toggleMemberAdmin(conversationId, m, busy, error) }
                // The explicit Unit makes the lambda's type () -> Unit instead of returning the
                // launched Job.
                Unit
            }
        }
        val removeAction = remember(scope, conversationId, m) {
            {
                scope.launch { removeMember(conversationId, m, busy, error) }
                Unit
            }
        }
        MemberRow(
            member = m,
            isMe = isMe,
            canManage = canManage,
            onOpenContact = openContact,
            onToggleAdmin = toggleAdmin,
            onRemove = removeAction,
        )
}
