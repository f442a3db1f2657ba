/*
 * Wraps the view model's chat-background reset as a no-argument callback.
 */
package de.obsavel.savechat.ui.settings

internal class ClearChatBackgroundAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearChatBackground()
    }
}
