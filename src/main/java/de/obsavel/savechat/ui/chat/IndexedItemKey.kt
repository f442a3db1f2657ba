/*
 * Maps each list index to a key computed from that index and its message.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

class IndexedItemKey(
    private val key: (index: Int, message: Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(i, items[i])
}
