/*
 * Renders a compact button that sends a friend request for one user, packaged as a composable
 * lambda so it can be passed wherever a composable slot is expected.
 */
package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obsavel.savechat.data.model.User

// Extracted from FriendsScreen
class AddFriendButton(
    private val vm: FriendsViewModel,
    private val user: User,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Button(
            onClick = { vm.addFriend(user.username) },
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        ) {
            Text("Hinzufügen", style = androidx.compose.ui.text.TextStyle(fontSize = 12.sp))
        }
    }
}
