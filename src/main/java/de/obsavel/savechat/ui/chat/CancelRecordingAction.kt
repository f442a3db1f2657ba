/*
 * Wraps cancelRecording on the held view model as a () -> Unit; each invoke makes one call.
 */
package de.obsavel.savechat.ui.chat

class CancelRecordingAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelRecording()
    }

}
