/*
 * Maps a list position to the caller's key for that element.
 */
package de.obsavel.savechat.ui.calendar

class ItemsKeyLambda10<T>(
    internal val key: (T) -> Any,
    internal val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
