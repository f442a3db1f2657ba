/*
 * Sorts group members by a base comparator and uses the member's role only to break ties, placing
 * "admin" members first.
 */
package de.obsavel.savechat.ui.groups

import de.obsavel.savechat.data.model.GroupMember

internal class AdminFirstComparator(private val base: Comparator<GroupMember>) : Comparator<GroupMember> {
    override fun compare(a: GroupMember, b: GroupMember): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        // The arguments are swapped so that true sorts first. If only b is an admin, the result is
        // 1, so a goes after b.
        return compareValues(b.role == "admin", a.role == "admin")
    }
}
