/*
 * Maps a grid index to the content type of the item stored there.
 */
package de.obsavel.savechat.ui.backup

private class GridItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
