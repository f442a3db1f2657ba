/*
 * Turns an index into the content type the caller computes for that item.
 */
package de.obsavel.savechat.ui.calendar

class ItemsTypeLambda7<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
