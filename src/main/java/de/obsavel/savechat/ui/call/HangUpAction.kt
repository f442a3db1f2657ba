/*
 * Adapts CallManager.hangUp to a () -> Unit callback for UI handlers.
 */
package de.obsavel.savechat.ui.call

import de.obsavel.savechat.data.call.CallManager

internal class HangUpAction(private val receiver: CallManager) : () -> Unit {
    override fun invoke() = receiver.hangUp()
}
