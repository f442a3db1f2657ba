/*
 * Draws one lazy-list row as a selectable user whose checkbox is on when the user's id is in the
 * shared chosen set.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.obsavel.savechat.data.model.User

internal class CreateGroupScreenItem(
    private val items: List<Any?>,
    private val chosen: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at index must be a User, or this cast throws ClassCastException.
        val user = items[index] as User
        // Reading chosen.value during composition makes this row recompose whenever the set is
        // replaced.
        val checked = chosen.value.contains(user.id)
        PickRow(
            user = user,
            checked = checked,
            onClick = remember(user) { CreateGroupToggleMember(user, chosen) },
        )
    }
}
