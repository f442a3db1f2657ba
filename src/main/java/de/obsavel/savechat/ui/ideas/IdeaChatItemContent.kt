/*
 * Shows one row of a lazy comment list: the index picks an IdeaComment, which is paired with a
 * remembered CommentDeleteAction and passed to IdeaMessage.
 */
package de.obsavel.savechat.ui.ideas

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.obsavel.savechat.data.model.IdeaComment
import de.obsavel.savechat.data.model.IdeaDetail
import kotlinx.coroutines.CoroutineScope

class IdeaChatItemContent(
    private val items: List<IdeaComment>,
    private val scope: CoroutineScope,
    private val ideaId: String,
    private val context: Context,
    private val detailState: MutableState<IdeaDetail?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val comment = items[index]
        // this.scope is the CoroutineScope field; detailState is
        // not a key, so changing it alone never rebuilds the action.
        val action = remember(this.scope, comment, ideaId, context) {
            CommentDeleteAction(this.scope, comment, ideaId, detailState, context)
        }
        IdeaMessage(comment, action)
    }
}
