/*
 * Click callback that calls toggleOrder on the view model.
 */
package de.obsavel.savechat.ui.backup

private class ToggleOrderAction(private val viewModel: GalleryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleOrder()
    }
}
