package de.obsavel.savechat.ui.friends

import androidx.compose.runtime.State
import de.obsavel.savechat.data.model.User

// Orders pinned people before the others (descending by "is pinned").
private class FriendsPinnedComparator<T>(private val pinnedPeople: State<Set<String>>) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val bPinned = pinnedPeople.value.contains((b as User).id)
        val aPinned = pinnedPeople.value.contains((a as User).id)
        // Swapped arguments make pinned (true) sort before unpinned; equal pin state returns 0.
        return compareValues(bPinned, aPinned)
    }
}
