/*
 * Puts the current user ahead of every other member. It reads myId when comparing, and all other
 * members compare as equal.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.State
import de.obsavel.savechat.data.model.GroupMember

internal class SelfFirstComparator(private val myId: State<String>) : Comparator<GroupMember> {
    override fun compare(a: GroupMember, b: GroupMember): Int =
        compareValues(b.user.id == myId.value, a.user.id == myId.value)
}
