/*
 * Wraps the add-members request for one conversation as a suspend function that returns the
 * Conversation the api call yields.
 */
package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation

internal class AddGroupMembersAction(
    private val conversationId: String,
    private val ids: List<String>,
) : suspend () -> Conversation {
    override suspend fun invoke(): Conversation = ServiceLocator.api.addGroupMembers(conversationId, ids)
}
