/*
 * Packages the view model's message consumption as a plain callback.
 */
package de.obsavel.savechat.ui.friends

// Extracted from FriendsScreen
class ConsumeMessagesAction(private val viewModel: FriendsViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.consumeMessages()
    }
}
