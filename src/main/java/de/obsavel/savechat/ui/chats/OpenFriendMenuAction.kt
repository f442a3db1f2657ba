/*
 * Opens the friend menu by setting its shared Boolean state to true.
 */
package de.obsavel.savechat.ui.chats

import androidx.compose.runtime.MutableState

// Lambda: öffnet das Freundesmenü.
internal class OpenFriendMenuAction(
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
