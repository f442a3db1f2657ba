/*
 * Uploads the image at the given URI as the group's avatar through the API, passing the context
 * along, and returns the Conversation it gets back.
 */
package de.obsavel.savechat.ui.groups

import android.content.Context
import android.net.Uri
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation

internal suspend fun uploadGroupAvatar(
    conversationId: String,
    appContext: Context,
    uri: Uri,
): Conversation = ServiceLocator.api.uploadGroupAvatar(conversationId, appContext, uri)
