/*
 * Wraps stopRecordingForReview as a () -> Unit that forwards each invoke once.
 */
package de.obsavel.savechat.ui.chat

class StopRecordingForReviewAction(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.stopRecordingForReview()
    }

}
