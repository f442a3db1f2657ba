package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation

internal class SetScreenshotsBlockedAction(
    private val conversationId: String,
    private val blocked: Boolean,
) : suspend () -> Conversation {
    /**
     * Sends the blocked flag and returns the conversation from the api.
     */
    override suspend fun invoke(): Conversation = ServiceLocator.api.setScreenshotsBlocked(conversationId, blocked)
}
