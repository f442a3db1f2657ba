/*
 * Sends the draft title to the API as the group's new title, after trimming surrounding
 * whitespace, and returns the API's result.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator

internal suspend fun renameGroup(conversationId: String, draft: MutableState<String>) =
    ServiceLocator.api.setGroupTitle(conversationId, draft.value.trim())
