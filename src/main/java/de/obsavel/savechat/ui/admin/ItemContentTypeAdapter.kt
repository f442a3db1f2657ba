/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package de.obsavel.savechat.ui.admin

internal class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
