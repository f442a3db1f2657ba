package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.obsavel.savechat.data.model.FriendRequest
import de.obsavel.savechat.ui.theme.SaveChatColors

@Suppress("unused")
// Item content of the friend request list: the sender's row with accept and decline buttons.
class FriendRequestItem(
    private val items: List<Any?>,
    private val c: SaveChatColors,
    private val vm: FriendsViewModel
) {
    @Composable
    fun invoke(lazyScope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless the item at i is a FriendRequest.
        val req = items[i] as FriendRequest
        // The row shows the sender, req.from, and its trailing buttons act on the whole request.
        UserRow(
            user = req.from,
            trailing = { FriendRequestRowContent(c, vm, req) }
        )
    }
}
