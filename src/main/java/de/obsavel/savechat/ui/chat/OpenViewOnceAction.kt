/*
 * Binds one message to the view model so that a plain invoke calls openViewOnce with it.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Message

class OpenViewOnceAction(
    private val vm: ChatViewModel,
    private val msg: Message,
) : () -> Unit {
    override fun invoke() {
        vm.openViewOnce(msg)
    }

}
