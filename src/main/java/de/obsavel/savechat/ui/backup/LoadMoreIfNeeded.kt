/*
 * Asks the view model for more items only when near the end, the list is non-empty and the end
 * isn't reached.
 */
package de.obsavel.savechat.ui.backup

import androidx.compose.runtime.State

import de.obsavel.savechat.data.model.BackupItem

private suspend fun loadMoreIfNeeded(
    vm: GalleryViewModel,
    nearEnd: State<Boolean>,
    items: State<List<BackupItem>>,
    endReached: State<Boolean>,
) {
    if (nearEnd.value && items.value.isNotEmpty() && !endReached.value) vm.loadMore()
}
