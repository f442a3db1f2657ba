/*
 * Maps a list index to the content type of the message at that position by applying contentType to
 * items[index].
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

class SearchItemContentTypeLambda(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val m = items[index]
        return contentType(m)
    }
}
