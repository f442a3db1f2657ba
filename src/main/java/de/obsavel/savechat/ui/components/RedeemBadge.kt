/*
 * Redeems a badge code through the API and writes the outcome into Compose state holders. On
 * success it sets the unlocked badge, clears the input and merges the badge into the list. On
 * failure it sets an error message, and busy is reset on every path.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.BadgeView
import de.obsavel.savechat.data.remote.ApiException
import kotlin.coroutines.cancellation.CancellationException

/** Error never wipes an already shown badge. */
suspend fun redeemBadge(
    code: MutableState<String>,
    unlocked: MutableState<BadgeView?>,
    badges: MutableState<List<BadgeView>?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { ServiceLocator.api.redeemBadge(code.value.trim()) }
        .onSuccess {
            unlocked.value = it
            code.value = ""
            // A null list counts as empty. distinctBy keeps the first entry per id, so [A] plus A
            // again stays [A].
            badges.value = (badges.value ?: emptyList()).plus(it).distinctBy(BadgeView::id)
        }
        .onFailure {
            // runCatching also catches cancellation, so busy is reset and the exception rethrown
            // to keep cancellation working.
            if (it is CancellationException) {
                busy.value = false
                throw it
            }
            error.value = (it as? ApiException)?.serverMessage ?: "Keine Verbindung zum Server."
        }
    busy.value = false
}
