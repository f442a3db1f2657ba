/*
 * A no-argument function object whose every invoke calls cancelReply on the held view model.
 */
package de.obsavel.savechat.ui.chat

class CancelReplyAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelReply()
    }

}
