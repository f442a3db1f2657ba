package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Meldet dem [ChatViewModel] beim Verlassen des Chats, dass er nicht mehr sichtbar ist. */
class ChatHiddenDisposable(private val vm: ChatViewModel) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition and reports the chat as hidden.
     */
    override fun dispose() {
        vm.onHidden()
    }
}
