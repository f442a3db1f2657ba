/*
 * Sets the conversation's "muted" flag to the given value through the chats service.
 */
package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.core.ServiceLocator

internal suspend fun setMutedFlag(conversationId: String, muted: Boolean) {
    ServiceLocator.chats.setFlag(conversationId, "muted", muted)
}
