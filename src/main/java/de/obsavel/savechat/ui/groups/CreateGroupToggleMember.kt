/*
 * Flips one user's membership in the chosen id set by writing a new set: it removes the id when
 * present and otherwise adds it.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.data.model.User

class CreateGroupToggleMember(
    private val user: User,
    private val chosen: MutableState<Set<String>>,
) : () -> Unit {
    override operator fun invoke() {
        val selected = user.id in chosen.value
                    chosen.value = if (selected) chosen.value - user.id else chosen.value + user.id
    }
}
