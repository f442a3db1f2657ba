/*
 * A no-argument callback; each invoke calls stopAndSendRecording on the held view model.
 */
package de.obsavel.savechat.ui.chat

class StopAndSendRecordingAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.stopAndSendRecording()
    }

}
