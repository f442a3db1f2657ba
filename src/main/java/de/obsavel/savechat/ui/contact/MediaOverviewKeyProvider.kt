package de.obsavel.savechat.ui.contact

import de.obsavel.savechat.data.model.Message

/** Key lookup by index for the media list in [MediaOverviewScreen]. */
internal class MediaOverviewKeyProvider(private val key: Function1<Message, Any>, private val items: List<Message>) : Function1<Int, Any?> {
    /**
     * The index must be within items, and the key comes from that message.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
