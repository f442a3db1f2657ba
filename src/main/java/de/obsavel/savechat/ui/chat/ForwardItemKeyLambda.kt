/*
 * Turns a per-conversation key function into an index-based one, so the key for position i is
 * key(items[i]).
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation

class ForwardItemKeyLambda(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        val conv = items[index]
        return key(conv)
    }
}
