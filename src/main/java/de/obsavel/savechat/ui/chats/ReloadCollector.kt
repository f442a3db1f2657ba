/*
 * Turns each received socket frame into a reload signal: it suspends 800 ms and then increments
 * the shared int state, so frames are handled one after another.
 */
package de.obsavel.savechat.ui.chats

import androidx.compose.runtime.MutableIntState
import de.obsavel.savechat.data.model.SocketFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ReloadCollector(private val reloadState: MutableIntState) : FlowCollector<SocketFrame> {
    override suspend fun emit(value: SocketFrame) {
        // Backend-Update abwarten, dann neu laden
        delay(800)
        reloadState.intValue++
    }
}
