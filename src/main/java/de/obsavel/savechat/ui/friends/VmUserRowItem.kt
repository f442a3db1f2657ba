/*
 * Renders one friends list entry: the item at the given index is cast to User, shown through
 * UserRow, and given a small presence dot whose color depends on vm.isOnline.
 */
package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.theme.LocalSaveChatColors

@Suppress("unused")
// Item content of the friends list: the row of the friend at the given position.
class VmUserRowItem(
    private val items: List<Any?>,
    private val vm: FriendsViewModel
) {
    @Composable
    fun invoke(lazyScope: LazyItemScope, i: Int) {
        // The cast throws ClassCastException if this position holds anything but a User, so the
        // list must contain only users.
        val user = items[i] as User
        // The dot is 9 dp and clipped round, and its theme colors come from LocalSaveChatColors
        // rather than a palette passed in.
        UserRow(
            user = user,
            trailing = {
                val colors = LocalSaveChatColors.current
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (vm.isOnline(user.id)) colors.online else colors.offline),
                    contentAlignment = Alignment.Center
                ) {}
            }
        )
    }
}
