package de.obsavel.savechat.ui.chats

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.theme.SaveChatColors

// Pin-Markierung oben rechts, wenn die Person angepinnt ist.
internal class PinnedBadge(
    private val pinned: Set<String>,
    private val user: User,
    private val c: SaveChatColors,
) {
    // A class cannot implement a composable function type, so a caller's lambda calls this.
    @Composable
    operator fun invoke(b: BoxScope) {
        // align() is only available inside BoxScope, so the scope is entered here.
        with(b) {
            // Matched by user id. When the user is not pinned nothing is drawn.
            if (user.id in pinned) {
                // A 16 dp icon in the accent colour, with a label that screen readers announce.
                Icon(painterResource(R.drawable.ic_pin), contentDescription = "Angepinnt",
                    modifier = Modifier.align(Alignment.TopEnd).size(16.dp), tint = c.accent)
            }
        }
    }
}
