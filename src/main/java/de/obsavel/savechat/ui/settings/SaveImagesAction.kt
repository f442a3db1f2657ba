/*
 * Wraps setSaveImages as a Boolean callback and passes the toggled value through unchanged.
 */
package de.obsavel.savechat.ui.settings

internal class SaveImagesAction(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setSaveImages(value)
    }
}
