/*
 * Sends a poll built from the dialog's state to the server, caches the returned poll in PollStore
 * and closes the dialog on success, otherwise shows the server's message or a fallback text.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.PollRequest
import de.obsavel.savechat.data.remote.ApiException

/** Abstimmung abschicken; bei Erfolg neue Kopie cachen und den Dialog schliessen. */
internal suspend fun submitPoll(
    conversationId: String,
    options: SnapshotStateList<String>,
    question: MutableState<String>,
    multi: MutableState<Boolean>,
    anonymous: MutableState<Boolean>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Question and options are trimmed and blank options dropped, so ["A", " ", " B "] becomes
        // ["A", "B"].
        ServiceLocator.api.createPoll(
            conversationId,
            PollRequest(
                question = question.value.trim(),
                options = options.map { it.trim() }.filter { it.isNotEmpty() },
                multi = multi.value,
                anonymous = anonymous.value,
            ),
        )
    }.onSuccess { poll ->
        PollStore.put(poll)
        onDismiss()
    }.onFailure { e ->
        error.value = (e as? ApiException)?.serverMessage ?: "Senden fehlgeschlagen"
    }
    // Reached after either outcome, so busy is reset whether the request succeeded or failed.
    busy.value = false
}
