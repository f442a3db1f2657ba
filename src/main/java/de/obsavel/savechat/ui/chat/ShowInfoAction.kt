/*
 * On invoke, sets the shared infoFor state to the captured message, replacing whatever message it
 * held before.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.MutableState

import de.obsavel.savechat.data.model.Message

class ShowInfoAction(
    private val msg: Message,
    private val infoFor: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        infoFor.value = msg
    }

}
