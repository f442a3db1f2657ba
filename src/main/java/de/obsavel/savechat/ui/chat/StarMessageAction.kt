/*
 * Toggles the star by passing the inverse of the captured message's starred flag to the view
 * model's star.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

class StarMessageAction(
    private val vm: ChatViewModel,
    private val msg: Message,
) : () -> Unit {
    override fun invoke() {
        vm.star(msg, !msg.starred)
    }

}
