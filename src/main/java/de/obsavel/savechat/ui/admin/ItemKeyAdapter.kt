/*
 * Maps an index to the non-null key of items[index].
 */
package de.obsavel.savechat.ui.admin

internal class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
