/*
 * Renders one folder row of a lazy list from a shared untyped item list. Blank names show as
 * "Sonstige", and the remembered click action opens that folder.
 */
package de.obsavel.savechat.ui.backup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.obsavel.savechat.data.model.BackupFolder

private class FolderListItem(private val items: List<Any?>, private val vm: GalleryViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Entries must be BackupFolder, or the cast throws ClassCastException.
        val folder = items[index] as BackupFolder
        FolderRow(
            name = folder.name.ifBlank { "Sonstige" },
            info = "${folder.count} Dateien · ${formatSize(folder.totalBytes)}",
            onClick = remember(vm, folder) { OpenFolderAction(vm, folder) },
        )
    }
}
