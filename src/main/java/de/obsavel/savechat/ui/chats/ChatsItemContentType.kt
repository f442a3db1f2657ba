package de.obsavel.savechat.ui.chats

// Item-contentType: ruft contentType für das Element an Index i auf.
@Suppress("FunctionName")
internal class ChatsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, otherwise this throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
