/*
 * A (String) -> Unit that passes every new draft text unchanged to the view model's onDraftChange.
 */
package de.obsavel.savechat.ui.chat

class DraftChangeAction(
    private val receiver: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(draft: String) {
        receiver.onDraftChange(draft)
    }

}
