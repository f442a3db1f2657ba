/*
 * Asks the API for a new group invite and stores its token in the state. Any failure is caught,
 * and the token stays unchanged.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator

private suspend fun renewInviteToken(conversationId: String, token: MutableState<String?>) {
    runCatching { ServiceLocator.api.renewGroupInvite(conversationId) }
        .onSuccess { token.value = it.token }
}
