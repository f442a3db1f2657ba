/*
 * Passes each socket frame through a filter and, for frames about this idea, refreshes it by
 * calling loadIdea. The scope, detail state, close callback and context are handed to loadIdea
 * unchanged.
 */
package de.obsavel.savechat.ui.ideas

import android.content.Context

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.data.model.IdeaDetail
import de.obsavel.savechat.data.model.SocketFrame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Reloads the idea whenever the socket reports a change to it.
internal class IdeaSocketCollector(
    private val id: String,
    private val scope: CoroutineScope,
    private val detailState: MutableState<IdeaDetail?>,
    private val onClose: () -> Unit,
    private val context: Context
) : FlowCollector<SocketFrame> {
    override suspend fun emit(frame: SocketFrame) {
        // Both checks must match, so frames of other types and idea frames for other ids are
        // ignored.
        if (frame.type == "idea" && frame.messageId == id) {
            loadIdea(scope, id, detailState, onClose, context)
        }
    }
}
