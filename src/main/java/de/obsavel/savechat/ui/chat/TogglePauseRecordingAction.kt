/*
 * Forwards every invoke to togglePauseRecording, so one callback serves as both pause and resume.
 */
package de.obsavel.savechat.ui.chat

class TogglePauseRecordingAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.togglePauseRecording()
    }

}
