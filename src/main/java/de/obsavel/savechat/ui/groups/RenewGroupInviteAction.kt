package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator

/** Renews the group's invite and stores the new token; failures are ignored. */
internal class RenewGroupInviteAction(
    private val conversationId: String,
    private val tokenState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // On failure tokenState is left unchanged, so the previous token stays in place.
        runCatching { ServiceLocator.api.renewGroupInvite(conversationId) }.onSuccess { invite ->
            tokenState.value = invite.token
        }
    }
}
