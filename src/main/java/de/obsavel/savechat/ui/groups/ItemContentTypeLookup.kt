/*
 * Turns a per-member content-type function into an index lookup that reads the member at that
 * position in the list.
 */
package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.data.model.GroupMember

private class ItemContentTypeLookup(
    private val contentType: (GroupMember) -> Any?,
    private val items: List<GroupMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
