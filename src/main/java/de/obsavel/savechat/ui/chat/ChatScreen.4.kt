/*
 * Builds the long-press context menu for one chat message, plus a helper that scales a graphics
 * layer from an animation. The menu shows a row of quick-reaction emoji first, then action entries
 * that appear only when the message fields and the caller's flags allow them, and finally a save
 * entry that is always shown. Every entry runs its own callback before onDismiss, so any choice
 * also requests closing. The caller owns the expanded flag, so the menu only closes if onDismiss
 * resets it.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.theme.SaveChatColors

/**
 * The reactions appear in this order, and the tapped string itself is what reaches
 * onQuickReaction.
 */
private val QuickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

@Composable
private fun MessageRowMenu(
    expanded: Boolean,
    message: Message,
    colors: SaveChatColors,
    hideCopy: Boolean,
    canEdit: Boolean,
    isPinned: Boolean,
    canSaveToGallery: Boolean,
    onQuickReaction: (String) -> Unit,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onReadBy: (() -> Unit)?,
    onRemind: (() -> Unit)?,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onPin: () -> Unit,
    onStar: () -> Unit,
    onSave: () -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            QuickReactions.forEach { emoji ->
                Text(
                    emoji,
                    modifier = Modifier.clip(CircleShape).clickable {
                        // The reaction is reported before dismissing, which is the same order
                        // every other entry uses.
                        onQuickReaction(emoji)
                        onDismiss()
                    }.padding(6.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        HorizontalDivider(color = colors.outline)
        MenuEntry(R.drawable.ic_reply, "Antworten") { onReply(); onDismiss() }
        // A null callback hides the read-by or remind entry completely instead of showing it
        // disabled.
        onReadBy?.let { readBy ->
            MenuEntry(R.drawable.ic_info, "Gelesen von …") { readBy(); onDismiss() }
        }
        onRemind?.let { remind ->
            MenuEntry(R.drawable.ic_alarm, "Erinnern") { remind(); onDismiss() }
        }
        // Copy needs non-blank text, so for example an image with a blank caption gets no copy
        // entry even when hideCopy is false.
        if (message.text.isNotBlank() && !hideCopy && !message.viewOnce) {
            MenuEntry(R.drawable.ic_copy, "Kopieren") { onCopy(); onDismiss() }
        }
        // Both conditions must hold, so a captioned image still gets no edit entry when canEdit is
        // true.
        if (canEdit && message.kind == "text") {
            MenuEntry(R.drawable.ic_edit, "Bearbeiten") { onEdit(); onDismiss() }
        }
        // Weiterleiten ist für view_once-Nachrichten, Events und Umfragen gesperrt.
        if (!message.viewOnce && message.kind != "event" && message.kind != "poll") {
            MenuEntry(R.drawable.ic_forward, "Weiterleiten") { onForward(); onDismiss() }
        }
        // The pin label comes from the caller's isPinned, while the star label reads
        // message.starred; onPin and onStar carry out the actual toggle.
        MenuEntry(R.drawable.ic_pin, if (isPinned) "Nicht mehr anpinnen" else "Anpinnen") {
            onPin(); onDismiss()
        }
        MenuEntry(R.drawable.ic_star, if (message.starred) "Markierung entfernen" else "Markieren") {
            onStar(); onDismiss()
        }
        if (canSaveToGallery) {
            MenuEntry(R.drawable.ic_download, "In Galerie speichern") {
                // This entry calls the shared media saver directly rather than a callback, so the
                // caller only controls whether it is visible.
                ServiceLocator.mediaSaver.saveManually(message)
                onDismiss()
            }
        }
        HorizontalDivider(color = colors.outline)
        // This entry is built with DropdownMenuItem and the Material star icon rather than
        // MenuEntry, and it has no visibility condition.
        DropdownMenuItem(
            text = { Text("Für mich speichern") },
            onClick = { onSave(); onDismiss() },
            leadingIcon = { Icon(Icons.Filled.Star, contentDescription = null) },
        )
    }
}

// Skaliert die Ebene in beiden Achsen mit dem aktuellen Animationswert.
private fun GraphicsLayerScope.applyScale(scale: Animatable<Float, AnimationVector1D>) {
    // Using the same value on both axes keeps the aspect ratio, so 1 leaves the layer unchanged
    // and 0.5 halves its width and height.
    scaleX = scale.value
    scaleY = scale.value
}
