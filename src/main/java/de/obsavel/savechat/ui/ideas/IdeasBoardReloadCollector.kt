/*
 * Watches a stream of socket frames and reloads the idea list whenever a frame of type "idea"
 * arrives; reloadIdeas writes into the shared ideas and error states.
 */
package de.obsavel.savechat.ui.ideas

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.data.model.Idea
import de.obsavel.savechat.data.model.SocketFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class IdeasBoardReloadCollector(
    private val scope: CoroutineScope,
    private val ideas: MutableState<List<Idea>>,
    private val error: MutableState<String?>,
) : FlowCollector<SocketFrame> {

    override suspend fun emit(value: SocketFrame) {
        if (value.type == "idea") {
            reloadIdeas(scope, ideas, error)
        }
    }
}
