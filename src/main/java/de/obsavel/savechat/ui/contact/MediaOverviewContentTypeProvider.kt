package de.obsavel.savechat.ui.contact

import de.obsavel.savechat.data.model.Message

/** Content type lookup by index for the media list in [MediaOverviewScreen]. */
internal class MediaOverviewContentTypeProvider(private val contentType: Function1<Message, Any?>, private val items: List<Message>) : Function1<Int, Any?> {
    /**
     * The index must be within items, and the type comes from that message.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
