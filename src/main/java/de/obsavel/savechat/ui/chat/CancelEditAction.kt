/*
 * Adapts the view model's cancelEdit into a no-argument callback that forwards each invoke.
 */
package de.obsavel.savechat.ui.chat

class CancelEditAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelEdit()
    }

}
