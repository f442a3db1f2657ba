/*
 * Click handler that hands a RemoveGroupMemberAction for this member to act. Along with it go the
 * scope, busy and error states it was built with.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.data.model.GroupMember
import kotlinx.coroutines.CoroutineScope

private class RemoveMemberClick(
    private val conversationId: String,
    private val m: GroupMember,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each click builds a fresh action from the conversationId and member captured when this
        // handler was created.
        act(
            scope = scope,
            busy = busy,
            error = error,
            call = RemoveGroupMemberAction(conversationId, m),
        )
    }
}
