/*
 * Checks a web login code with the server; on success, the code and the returned info become the
 * pending login.
 */
package de.obsavel.savechat.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.WebLoginInfo
import de.obsavel.savechat.data.remote.ApiException

internal suspend fun fetchWebLoginInfo(
    code: String,
    pending: MutableState<Pair<String, WebLoginInfo>?>,
    context: Context,
) {
    runCatching { ServiceLocator.api.webLoginInfo(code) }
        .onSuccess { pending.value = code to it }
        .onFailure {
            // Uses the server's message if the error carries one, otherwise a generic text;
            // pending stays unchanged.
            toast(context, (it as? ApiException)?.serverMessage ?: "Code konnte nicht geprüft werden.")
        }
}
