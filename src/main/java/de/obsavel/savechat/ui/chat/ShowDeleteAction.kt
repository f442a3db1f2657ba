/*
 * Writes the captured message into the shared deleting state holder, so Compose code reading it
 * recomposes with that message.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.data.model.Message

class ShowDeleteAction(
    private val msg: Message,
    private val deleting: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = msg
    }

}
