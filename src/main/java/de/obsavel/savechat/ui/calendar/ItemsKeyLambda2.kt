/*
 * Turns an index into the key the caller computes for that item.
 */
package de.obsavel.savechat.ui.calendar

class ItemsKeyLambda2<T>(
    internal val key: (T) -> Any,
    internal val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
