/*
 * Collects message ids and smoothly scrolls the lazy list to the index of the first message with
 * that id in the view model's current messages; an unknown id gives -1 and causes no scroll.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

class ScrollToMessageCollector(
    private val vm: ChatViewModel,
    private val listState: LazyListState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val idx = vm.messages.value.indexOfFirst { it.id == value }
        if (idx >= 0) listState.animateScrollToItem(idx)
    }
}
