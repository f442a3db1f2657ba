/*
 * Submits a new idea with its title and body trimmed, and passes the server's IdeaDetail to
 * onSubmitted.
 */
package de.obsavel.savechat.ui.ideas

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.IdeaDetail

internal suspend fun sendIdea(
    onSubmitted: (IdeaDetail) -> Unit,
    title: MutableState<String>,
    body: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val action = runCatching {
        ServiceLocator.api.submitIdea(title.value.trim(), body.value.trim())
    }
    action.onSuccess { result ->
        onSubmitted(result)
    }
    // On failure the message goes into error and busy is cleared so the form can be used again; on
    // success busy is left unchanged here.
    action.onFailure { failure ->
        error.value = failure.readable()
        busy.value = false
    }
}
