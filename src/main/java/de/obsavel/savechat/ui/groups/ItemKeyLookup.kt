/*
 * Maps a list index to a key by applying the key function to the member at that index.
 */
package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.data.model.GroupMember

private class ItemKeyLookup(
    private val key: (GroupMember) -> Any,
    private val items: List<GroupMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
