/*
 * Click handler for one gallery item. Browse mode opens the file externally; every other mode
 * hands the item to the view model.
 */
package de.obsavel.savechat.ui.backup

import android.content.Context

import de.obsavel.savechat.data.model.BackupItem

internal class GalleryItemAction(
    private val mode: GalleryMode,
    private val context: Context,
    private val vm: GalleryViewModel,
    private val item: BackupItem,
) : () -> Unit {
    override fun invoke() {
        if (mode == GalleryMode.BROWSE) {
            openExternally(context, vm.fileUrl(item), item.mime)
            return
        }
        // In avatar-pick mode, clicks on non-images do nothing.
        if (mode == GalleryMode.PICK_AVATAR && !item.isImage) return
        vm.use(item)
    }
}
