/*
 * Draws an icon button that flips whether one user is pinned, with the icon's label and tint
 * following the pinned flag given at construction.
 */
package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.theme.SaveChatColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Extracted from FriendsScreen
class PinButton(
    private val scope: CoroutineScope,
    private val user: User,
    private val isPinned: Boolean,
    private val colors: SaveChatColors,
) : @Composable () -> Unit {

    /**
     * The pinned flag is fixed per instance, so the icon only changes when a new PinButton is
     * built with the updated state.
     */
    @Composable
    override fun invoke() {
        IconButton(onClick = {
            scope.launch {
                ServiceLocator.prefs.togglePinnedPerson(user.id)
            }
        }) {
            Icon(
                painter = painterResource(R.drawable.ic_pin),
                contentDescription = if (isPinned) "Nicht mehr anpinnen" else "Anpinnen",
                modifier = Modifier.size(20.dp),
                tint = if (isPinned) colors.accent else colors.textSecondary.copy(alpha = 0.45f),
            )
        }
    }
}
