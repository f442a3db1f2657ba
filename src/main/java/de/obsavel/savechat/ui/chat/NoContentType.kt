/*
 * Gives every list index a null content type, ignoring the message.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

class NoContentType(private val items: List<Message>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = items[i].let { null }
}
