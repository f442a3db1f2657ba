/*
 * Stores the bound message in the forwarding MutableState on invoke; anything observing that state
 * in Compose sees the change.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.data.model.Message

class ShowForwardAction(
    private val msg: Message,
    private val forwarding: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        forwarding.value = msg
    }

}
