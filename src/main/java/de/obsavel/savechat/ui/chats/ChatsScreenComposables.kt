package de.obsavel.savechat.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as one property, so all uses share one lambda.
 */
internal object ChatsScreenComposables {
    // Inhalt des Buttons zum Hinzufügen eines Freundes
    val addFriendButtonContent: @Composable RowScope.() -> Unit = {
        Text("Freund hinzufügen")
    }
}
