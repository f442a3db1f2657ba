/*
 * Two private composables build chat-screen dropdown items from a drawable resource id, a label
 * and a click callback, passing the click straight through to DropdownMenuItem; they differ only
 * in icon size, 22dp versus 20dp.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.ui.theme.SaveChatTheme

// Dropdown menu entries of the chat screen: a label with a leading icon.
// AttachItem tints its icon with the accent colour, MenuEntry with the
// secondary text colour.
@Composable
private fun AttachItem(icon: Int, label: String, onClick: () -> Unit) {
    // Read once per composition, so the text and icon lambdas share one theme snapshot.
    val colors = SaveChatTheme.colors
    DropdownMenuItem(
        text = { Text(label, color = colors.textPrimary) },
        onClick = onClick,
        leadingIcon = { Icon(painterResource(icon), null, Modifier.size(22.dp), tint = colors.accent) },
    )
}

@Composable
private fun MenuEntry(icon: Int, label: String, onClick: () -> Unit) {
    // The null content description leaves the label text as the only accessible name.
    DropdownMenuItem(
        text = { Text(label, color = SaveChatTheme.colors.textPrimary) },
        onClick = onClick,
        leadingIcon = { Icon(painterResource(icon), null, Modifier.size(20.dp), tint = SaveChatTheme.colors.textSecondary) },
    )
}
