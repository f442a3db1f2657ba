/*
 * Adds one item per user to a lazy list, each showing a story avatar and the user's name with tap
 * and long-press handling. A tap opens the user's story group when byUser has an entry for the
 * user's id, and otherwise passes the user to onPick. A long press opens a menu whose actions
 * close it before calling onPick, onOpenStories or onTogglePin. The pinned set only drives the
 * star badge and the Pin/Unpin label, so the caller must update it after a toggle for the item to
 * change.
 */
package de.obsavel.savechat.ui.chats

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.stories.StoryAvatar
import de.obsavel.savechat.ui.theme.SaveChatColors

/**
 * Extension on LazyListScope, so it can only be called from a lazy list's content builder; byUser
 * and pinned are both looked up by User.id.
 */
fun LazyListScope.FriendStripItemContent(
    items: List<User>,
    byUser: Map<String, StoryGroup>,
    onOpenStories: (StoryGroup?) -> Unit,
    onPick: (User) -> Unit,
    colors: SaveChatColors,
    pinned: Set<String>,
    onTogglePin: (User) -> Unit,
) {
    // No key argument is passed, so each item's remembered state is tied to its position in the
    // list rather than to the user.
    items(items) { u ->
        val sg = byUser[u.id]
        // Per-item open flag for the menu; it survives recomposition and starts false whenever the
        // item enters composition again.
        var menu by remember { mutableStateOf(false) }
        Box {
            // The fixed width gives every entry in the strip the same size and bounds how much of
            // the name shows before it is ellipsized.
            Column(
                Modifier
                    .width(68.dp)
                    .combinedClickable(
                        onLongClick = { menu = true },
                        onClick = {
                            if (sg != null) onOpenStories(sg) else onPick(u)
                        },
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The third argument says whether a story group exists. The fourth is true only
                // when every story is viewed, and defaults to true without a group; stories viewed
                // as [true, false] give false, and an empty list gives true.
                StoryAvatar(
                    u.displayName,
                    u.avatarUrl,
                    sg != null,
                    sg?.stories?.all { it.viewed } ?: true,
                    online = u.online,
                    dnd = u.dnd,
                ) {
                    // Badge for pinned friends
                    if (u.id in pinned) {
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = null,
                            tint = colors.textSecondary,
                            modifier = Modifier.size(12.dp),
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    u.displayName, style = MaterialTheme.typography.labelSmall, color = colors.textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Long-press menu
            DropdownMenu(
                expanded = menu,
                onDismissRequest = { menu = false },
                containerColor = colors.surfaceElevated,
            ) {
                DropdownMenuItem(
                    text = { Text("Open chat", color = colors.textSecondary) },
                    onClick = {
                        menu = false
                        onPick(u)
                    },
                )
                // Shown only when byUser held a group for this user at composition.
                if (sg != null) {
                    DropdownMenuItem(
                        text = { Text("View story", color = colors.textSecondary) },
                        onClick = {
                            menu = false
                            onOpenStories(sg)
                        },
                    )
                }
                // The label is chosen from pinned on each composition, so it flips only after the
                // caller updates that set.
                DropdownMenuItem(
                    text = { Text(if (u.id in pinned) "Unpin" else "Pin", color = colors.textSecondary) },
                    onClick = {
                        menu = false
                        onTogglePin(u)
                    },
                )
            }
        }
    }
}
