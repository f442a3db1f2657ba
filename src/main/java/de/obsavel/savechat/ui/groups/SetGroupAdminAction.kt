package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.GroupMember

internal class SetGroupAdminAction(
    private val conversationId: String,
    private val m: GroupMember,
) : suspend () -> Conversation {
    /**
     * Only the exact role "admin" demotes; any other value, including other casing, promotes.
     */
    override suspend fun invoke(): Conversation {
        // Toggles the admin role: admins are demoted, everyone else is promoted.
        return ServiceLocator.api.setGroupAdmin(conversationId, m.user.id, m.role != "admin")
    }
}
