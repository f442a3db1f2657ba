/*
 * Assigns the captured message to the remindFor state on each invoke, overwriting any earlier
 * value held there.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.data.model.Message

class ShowRemindAction(
    private val msg: Message,
    private val remindFor: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        remindFor.value = msg
    }

}
