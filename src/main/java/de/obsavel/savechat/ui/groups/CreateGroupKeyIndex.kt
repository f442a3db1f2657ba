/*
 * Maps a list index to the key of its item.
 */
package de.obsavel.savechat.ui.groups

class CreateGroupKeyIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
