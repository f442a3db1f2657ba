/*
 * Takes an emoji and applies it as a reaction to the captured message, passing only that message's
 * id.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

class ReactAction(
    private val vm: ChatViewModel,
    private val msg: Message,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        vm.react(msg.id, emoji)
    }

}
