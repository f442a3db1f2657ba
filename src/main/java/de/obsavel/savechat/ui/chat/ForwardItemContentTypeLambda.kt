/*
 * Turns a per-conversation content-type function into an index-based one by applying it to
 * items[index]; an index outside the list throws.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation

class ForwardItemContentTypeLambda(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val conv = items[index]
        return contentType(conv)
    }
}
