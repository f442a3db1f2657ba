/*
 * Click callback that opens the given folder in the view model by its name.
 */
package de.obsavel.savechat.ui.backup

import de.obsavel.savechat.data.model.BackupFolder

internal class OpenFolderAction(private val vm: GalleryViewModel, private val folder: BackupFolder) : () -> Unit {
    override fun invoke() {
        vm.openFolder(folder.name)
    }
}
