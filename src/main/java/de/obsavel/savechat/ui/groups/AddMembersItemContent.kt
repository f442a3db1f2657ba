/*
 * Draws the member picker row for the item at a given index, with avatar, name and a checkbox, and
 * toggles that user's id in the shared chosen set. Clicking the row and changing the checkbox both
 * write a new set to the state, so every composable that reads it recomposes.
 */
package de.obsavel.savechat.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.theme.SaveChatColors

class AddMembersItemContent(
    private val items: List<Any?>,
    private val chosen: MutableState<Set<String>>,
    private val colors: SaveChatColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item must be a User, and any other value makes the cast throw ClassCastException.
        val item = items[index]
                    val user = item as User
                    // The set is read from the state during composition, so the checkbox redraws
                    // whenever the set changes.
                    val selected = user.id in chosen.value

                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { chosen.value = if (user.id in chosen.value) chosen.value - user.id else chosen.value + user.id }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(user.displayName, mediaUrl = ServiceLocator.api.mediaUrl(user.avatarUrl), sizeDp = 34)
                        Spacer(Modifier.width(10.dp))
                        Text(user.displayName, modifier = Modifier.weight(1f), color = colors.textPrimary)
                        Checkbox(
                            checked = selected,
                            onCheckedChange = { s -> chosen.value = if (s) chosen.value + user.id else chosen.value - user.id },
                            colors = CheckboxDefaults.colors(checkedColor = colors.accent),
                        )
                    }
    }
}
