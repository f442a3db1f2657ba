/*
 * No-argument callback that forwards every invoke to the view model's sendVoiceDraft.
 */
package de.obsavel.savechat.ui.chat

class SendVoiceDraftAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.sendVoiceDraft()
    }

}
