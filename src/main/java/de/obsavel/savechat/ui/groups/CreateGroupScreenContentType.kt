/*
 * Maps a list index to contentType of the item at that index.
 */
package de.obsavel.savechat.ui.groups

private class CreateGroupScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
