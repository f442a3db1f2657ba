/*
 * Turns the view model's setSort into a reusable sort-selection callback.
 */
package de.obsavel.savechat.ui.backup

private class GallerySortSetter(private val viewModel: GalleryViewModel) : (GallerySort) -> Unit {
    override fun invoke(sort: GallerySort) {
        viewModel.setSort(sort)
    }
}
