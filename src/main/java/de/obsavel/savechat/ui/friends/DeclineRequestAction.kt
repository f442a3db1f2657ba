/*
 * Wraps declining one friend request as a no-argument callback.
 */
package de.obsavel.savechat.ui.friends

import de.obsavel.savechat.data.model.FriendRequest

// Extracted from FriendsScreen
class DeclineRequestAction(
    private val vm: FriendsViewModel,
    private val req: FriendRequest,
) : () -> Unit {

    override fun invoke() {
        // Only the request id reaches the view model.
        vm.decline(req.id)
    }
}
