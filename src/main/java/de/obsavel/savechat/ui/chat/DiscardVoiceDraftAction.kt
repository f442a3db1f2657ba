/*
 * Turns the view model's discardVoiceDraft into a no-argument callback; each invoke forwards once.
 */
package de.obsavel.savechat.ui.chat

class DiscardVoiceDraftAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.discardVoiceDraft()
    }

}
