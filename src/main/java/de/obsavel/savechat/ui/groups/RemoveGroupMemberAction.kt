/*
 * Sends the request that removes one member, named by their user id, from a conversation, and
 * returns the Conversation that the api call yields.
 */
package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.GroupMember

internal class RemoveGroupMemberAction(
    private val conversationId: String,
    private val m: GroupMember,
) : suspend () -> Conversation {
    override suspend fun invoke(): Conversation = ServiceLocator.api.removeGroupMember(conversationId, m.user.id)
}
