/*
 * Maps a grid index to the key computed for that item.
 */
package de.obsavel.savechat.ui.backup

private class GridItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
