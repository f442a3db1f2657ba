/*
 * No-argument click action that passes its one bound message to onPick.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

internal class SearchResultPickAction(
    private val onPick: (Message) -> Unit,
    private val m: Message,
): () -> Unit {
    override fun invoke() {
        onPick(m)
    }
}
