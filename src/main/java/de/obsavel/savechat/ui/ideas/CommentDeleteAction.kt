/*
 * Works as a no-argument callback that deletes one comment in a coroutine on the given scope and
 * then fetches the whole idea again. The screen then shows the server's current comment list, and
 * any failure ends in a toast rather than an exception.
 */
package de.obsavel.savechat.ui.ideas

import android.content.Context

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.IdeaComment
import de.obsavel.savechat.data.model.IdeaDetail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CommentDeleteAction(
    private val scope: CoroutineScope,
    private val comment: IdeaComment,
    private val ideaId: String,
    private val detailState: MutableState<IdeaDetail?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Delete the comment, then reload the idea to show the updated list.
            runCatching {
                ServiceLocator.api.deleteIdeaComment(comment.id)
                // Runs only if the delete did not throw. If it did, detailState keeps its old
                // value.
                ServiceLocator.api.idea(ideaId)
            }.onSuccess { detailState.value = it }.onFailure {
                showIdeaToast(context, it.readable())
            }
        }
    }
}
