/*
 * Turns opening one user's contact into a no-argument callback.
 */
package de.obsavel.savechat.ui.friends

import de.obsavel.savechat.data.model.User

// Extracted from FriendsScreen
class OpenContactAction(
    private val onOpenContact: (String) -> Unit,
    private val user: User,
) : () -> Unit {

    override fun invoke() {
        // The callback receives the user's id, not the username.
        onOpenContact(user.id)
    }
}
