/*
 * Click action bound to one conversation: it passes that conversation to onPick, then calls
 * onDismiss, so dismissal always follows the pick.
 */
package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.data.model.Conversation

internal class ForwardPickAction(private val onPick: (Conversation) -> Unit,
                                 private val conv: Conversation, private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() { onPick(conv); onDismiss() }
}
