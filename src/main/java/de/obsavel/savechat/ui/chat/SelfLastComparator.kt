/*
 * Orders group members so the current user sorts after everyone else, since false precedes true.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.GroupMember

import kotlin.comparisons.compareValues

class SelfLastComparator(private val myId: () -> String) : Comparator<GroupMember> {

    override fun compare(a: GroupMember, b: GroupMember): Int = compareValues(a.user.id == myId(), b.user.id == myId())
}
