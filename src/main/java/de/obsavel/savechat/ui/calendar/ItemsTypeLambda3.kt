/*
 * Returns the caller's content type for the item at the index, possibly null.
 */
package de.obsavel.savechat.ui.calendar

class ItemsTypeLambda3<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
