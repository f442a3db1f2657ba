/*
 * Posts the trimmed draft as a comment. On success the returned idea is shown and the draft is
 * cleared, while on failure the draft is kept.
 */
package de.obsavel.savechat.ui.ideas

import android.content.Context

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.IdeaDetail

internal suspend fun sendIdeaComment(
    id: String,
    draftState: MutableState<String>,
    detailState: MutableState<IdeaDetail?>,
    context: Context,
    sendingState: MutableState<Boolean>
) {
    runCatching {
        ServiceLocator.api.commentIdea(id, draftState.value.trim())
    }.onSuccess {
        detailState.value = it
        draftState.value = ""
    }.onFailure {
        showIdeaToast(context, it.readable())
    }
    // Runs after either outcome, so the sending flag is reset.
    sendingState.value = false
}
