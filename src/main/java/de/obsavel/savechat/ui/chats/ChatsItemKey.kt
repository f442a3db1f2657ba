/*
 * Turns an element key function into an index-based key for items.
 */
package de.obsavel.savechat.ui.chats

@Suppress("FunctionName")
internal class ChatsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
