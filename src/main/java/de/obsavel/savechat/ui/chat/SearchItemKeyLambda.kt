/*
 * Maps a list index to the key of the message at that position by applying key to items[index].
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

class SearchItemKeyLambda(
    private val key: (Message) -> Any,
    private val items: List<Message>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        val m = items[index]
        return key(m)
    }
}
