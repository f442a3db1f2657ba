/*
 * Maps a list index to the content type of its item.
 */
package de.obsavel.savechat.ui.groups

class AddMembersContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
