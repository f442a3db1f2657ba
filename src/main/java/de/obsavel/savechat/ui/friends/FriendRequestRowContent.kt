/*
 * Draws the accept and decline controls at the end of a friend request row and turns each tap into
 * a view model call with the request's id. It keeps no state of its own, and its colors come from
 * the SaveChatColors passed in.
 */
package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.FriendRequest
import de.obsavel.savechat.ui.theme.SaveChatColors

@Suppress("unused")
// Accept and decline buttons at the end of a friend request row.
@Composable
internal fun FriendRequestRowContent(c: SaveChatColors, vm: FriendsViewModel, req: FriendRequest) {
                    // The Row lays the buttons out left to right, accept first and then decline.
                    Row {
                        // Accept is filled with the online color and white content. The Icon's
                        // text is its content description, which accessibility services read and
                        // the screen does not show.
                        FilledIconButton(
                            onClick = { vm.accept(req.id) },
                            modifier = Modifier.size(38.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = c.online,
                                contentColor = Color.White
                            )
                        ) { Icon(Icons.Default.Check, "Accept", modifier = Modifier.size(18.dp)) }
                        // With two 38 dp buttons, this gap makes the whole control 38 + 8 + 38 =
                        // 84 dp wide.
                        Spacer(modifier = Modifier.width(8.dp))
                        // Decline matches accept in size but uses the muted elevated surface and
                        // secondary text colors, and it calls vm.decline with the same id.
                        FilledIconButton(
                            onClick = { vm.decline(req.id) },
                            modifier = Modifier.size(38.dp),
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = c.surfaceElevated,
                                contentColor = c.textSecondary
                            )
                        ) { Icon(Icons.Default.Close, "Decline", modifier = Modifier.size(18.dp)) }
                    }
}
