/*
 * Renders one gallery tile of a lazy grid. It takes the item at the given index from a shared list
 * and picks the caption from the current sort state.
 */
package de.obsavel.savechat.ui.backup

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import de.obsavel.savechat.data.model.BackupItem

private class GridTileItem(
    private val items: List<Any?>,
    private val vm: GalleryViewModel,
    private val mode: GalleryMode,
    private val context: Context,
    private val sortState: State<GallerySort>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Entries must be BackupItem, or the cast throws ClassCastException.
        val item = items[index] as BackupItem
        GalleryTile(
            item = item,
            thumbUrl = vm.thumbUrl(item),
            videoUrl = vm.fileUrl(item),
            caption = when (sortState.value) {
                // Size sort shows the formatted size and name sort shows the name. Under other
                // sorts only non-images get their name, so a photo then has no caption.
                GallerySort.SIZE -> formatSize(item.size)
                GallerySort.NAME -> item.name
                else -> if (!item.isImage) item.name else null
            },
            onClick = remember(mode, context, vm, item) { GalleryItemAction(mode, context, vm, item) },
        )
    }
}
