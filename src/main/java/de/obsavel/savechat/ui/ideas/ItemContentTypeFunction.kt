/*
 * Turns a per-item content type function into an index-based one. An index outside items throws.
 */
package de.obsavel.savechat.ui.ideas

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
