/*
 * Disables a conversation's group invite through the API, clearing the shared token state only
 * when that call succeeds; failures are silently ignored.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator

internal class DisableGroupInviteAction(
    private val conversationId: String,
    private val tokenState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching { ServiceLocator.api.disableGroupInvite(conversationId) }.onSuccess {
            tokenState.value = null
        }
    }
}
