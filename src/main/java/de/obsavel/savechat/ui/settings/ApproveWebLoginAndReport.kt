/*
 * Approves a pending browser login by its code and shows the outcome as a toast, then resets the
 * dialog state.
 */
package de.obsavel.savechat.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.WebLoginInfo
import de.obsavel.savechat.data.remote.ApiException

internal suspend fun approveWebLoginAndReport(
    code: String,
    context: Context,
    busy: MutableState<Boolean>,
    pending: MutableState<Pair<String, WebLoginInfo>?>,
) {
    runCatching { ServiceLocator.api.approveWebLogin(code) }
        .onSuccess { toast(context, "Im Browser angemeldet.") }
        .onFailure { toast(context, (it as? ApiException)?.serverMessage ?: "Anmeldung fehlgeschlagen.") }
    // Runs after both success and failure, so busy and the pending login are always cleared.
    busy.value = false
    pending.value = null
}
