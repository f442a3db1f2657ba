package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.State

import de.obsavel.savechat.data.model.Message

class PinToggleAction(
    private val vm: ChatViewModel,
    private val msg: Message,
    private val pinned: State<Message?>,
) : () -> Unit {
    /**
     * Ids are compared, so a changed copy of the pinned message still unpins it.
     */
    override fun invoke() {
        // Unpin if this message is already pinned, otherwise pin it.
        vm.pin(if (pinned.value?.id == msg.id) null else msg)
    }

}
