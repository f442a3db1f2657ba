/*
 * Holds the state for browsing a backup: an unlock gate, the folder list, and a paged item list
 * for one open folder, all exposed as read-only StateFlows. Once unlocked, either at construction
 * or through unlock, loadFolders fetches the folders. openFolder clears the items and calls
 * loadMore, which appends pages using the current list size as the offset. A generation counter
 * shared by openFolder and loadMore makes loads that a later folder or sort change has replaced
 * drop their page. setSort reloads the open folder and saves the choice in the companion, and use
 * applies an item according to mode and raises done.
 */
package de.obsavel.savechat.ui.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.BackupFolder
import de.obsavel.savechat.data.model.BackupItem
import de.obsavel.savechat.data.remote.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Browses the user's backup: folders and their items.
 * Paginated ([PAGE] items per request) and sortable.
 */
class GalleryViewModel(
    val mode: GalleryMode,
    private val conversationId: String?,
) : ViewModel() {
    private val api = ServiceLocator.api

    private val _folders = MutableStateFlow<List<BackupFolder>>(emptyList())
    val folders: StateFlow<List<BackupFolder>> = _folders.asStateFlow()

    private val _items = MutableStateFlow<List<BackupItem>>(emptyList())
    val items: StateFlow<List<BackupItem>> = _items.asStateFlow()

    /**
     * Null means no folder is open, and loadMore returns at once while it is null.
     */
    private val _openFolder = MutableStateFlow<String?>(null)  // name, or the "\u0000alle" sentinel
    val openFolder: StateFlow<String?> = _openFolder.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Sorting survives folder switches and is carried over to later instances via the companion.
    private val _sort = MutableStateFlow(lastSort)
    val sort: StateFlow<GallerySort> = _sort.asStateFlow()
    private val _asc = MutableStateFlow(lastAsc)
    val asc: StateFlow<Boolean> = _asc.asStateFlow()
    private val _endReached = MutableStateFlow(false)
    val endReached: StateFlow<Boolean> = _endReached.asStateFlow()

    // Set once an item has been used successfully.
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    // Backup access: locked unless the API client reports the backup as unlocked.
    // A successful unlock also reports whether the user is an admin.
    private val _locked = MutableStateFlow(!ServiceLocator.api.backupUnlocked)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()
    private val _unlockError = MutableStateFlow<String?>(null)
    val unlockError: StateFlow<String?> = _unlockError.asStateFlow()
    private val _admin = MutableStateFlow(false)
    val admin: StateFlow<Boolean> = _admin.asStateFlow()

    fun unlock(password: String) {
        viewModelScope.launch {
            _loading.value = true
            val result = runCatching { api.unlockBackup(password) }
                .onSuccess { isAdmin ->
                    _admin.value = isAdmin
                    _locked.value = false
                    _unlockError.value = null
                }
                .onFailure {
                    // The server's own message is shown when the failure is an ApiException that
                    // carries one; otherwise a fixed text is shown.
                    _unlockError.value = (it as? ApiException)?.serverMessage
                        ?: "Entsperren fehlgeschlagen."
                }
            _loading.value = false
            // Folders are fetched only after a successful unlock, and after loading has been
            // reset, so loadFolders raises the flag again for its own request.
            result.onSuccess { loadFolders() }
        }
    }

    init {
        if (!_locked.value) loadFolders()
    }

    /** Loads the folder overview. A 403 locks the backup again. */
    fun loadFolders() {
        viewModelScope.launch {
            _loading.value = true
            runCatching { api.backupFolders() }
                .onSuccess {
                    _folders.value = it
                    _error.value = null
                }
                .onFailure {
                    // A 403 locks the client and sets _locked so the unlock gate shows again; any
                    // other failure keeps the previous folders and sets error.
                    if ((it as? ApiException)?.status == 403) {
                        ServiceLocator.api.lockBackup()
                        _locked.value = true
                    } else {
                        _error.value = "Sicherung konnte nicht geladen werden."
                    }
                }
            _loading.value = false
        }
    }

    fun openFolder(name: String?) {
        _openFolder.value = name
        // Bumping the generation makes any in-flight loadMore discard its page and leave loading
        // and loadingMore alone. Resetting loadingMore lets the fresh loadMore below start even
        // while an older request is still running.
        loadGeneration++
        loadingMore = false
        _items.value = emptyList()
        _endReached.value = false
        loadMore()
    }

    fun loadMore() {
        val folder = _openFolder.value ?: return
        // Prevents overlapping page requests and stops requesting once a short page has been seen.
        if (loadingMore || _endReached.value) return
        loadingMore = true
        val gen = loadGeneration
        viewModelScope.launch {
            _loading.value = true
            // The offset is the number of items already loaded, so after two full pages the
            // request asks for items from 240 onward.
            val offset = _items.value.size
            runCatching {
                api.backupItems(
                    // The all-folders sentinel means no folder filter.
                    folder = if (folder == "\u0000alle") null else folder,
                    limit = PAGE,
                    offset = offset,
                    sort = _sort.value.key,
                    asc = _asc.value,
                )
            }
                .onSuccess { page ->
                    if (gen == loadGeneration && _openFolder.value == folder && _items.value.size == offset) {
                        // The page is appended only if nothing changed since launch: the same
                        // generation, the same folder and an unchanged list size.
                        _items.value = _items.value + page
                        // A page shorter than PAGE ends paging. If 120 items come back, another
                        // request follows; if 57 come back, paging stops. A folder holding exactly
                        // 240 items therefore needs a third request that returns nothing.
                        _endReached.value = page.size < PAGE
                    }
                    // Cleared even when a stale page was discarded.
                    _error.value = null
                }
                .onFailure { _error.value = "Ordner konnte nicht geladen werden." }
            // Only the current load clears these flags; a stale one leaves them to the newer load.
            if (gen == loadGeneration) {
                _loading.value = false
                loadingMore = false
            }
        }
    }

    fun setSort(sort: GallerySort) {
        // Choosing the active sort again flips the direction; choosing a new sort applies that
        // sort's defaultAsc.
        if (sort == _sort.value) {
            _asc.value = !_asc.value
        } else {
            _sort.value = sort
            _asc.value = sort.defaultAsc
        }
        // Stored in the companion so the next instance starts with this sort and direction.
        lastSort = _sort.value
        lastAsc = _asc.value
        // Re-load the open folder from the top with the new order.
        _openFolder.value?.let { openFolder(it) }
    }

    /**
     * Passes the current sort, which takes the direction-flip branch of setSort.
     */
    fun toggleOrder() = setSort(_sort.value)

    fun closeFolder() {
        _openFolder.value = null
        _items.value = emptyList()
    }

    fun fileUrl(item: BackupItem) = api.backupFileUrl(item.key)
    fun thumbUrl(item: BackupItem) = api.backupThumbUrl(item.key)
    /**
     * Videos use the same file URL as other files.
     */
    fun videoUrl(item: BackupItem) = api.backupFileUrl(item.key)

    /** Caption under a tile: size or name when sorting by them, otherwise only non-images show their name. */
    fun captionOf(item: BackupItem): String? = when (_sort.value) {
        GallerySort.SIZE -> formatSize(item.size)
        GallerySort.NAME -> item.name
        else -> if (!item.isImage) item.name else null
    }

    /** Use the chosen item: set it as the avatar, or send it into the conversation. */
    fun use(item: BackupItem) {
        viewModelScope.launch {
            _loading.value = true
            val result = runCatching {
                // BROWSE makes no call but still counts as success, so it also sets done.
                when (mode) {
                    GalleryMode.PICK_AVATAR -> api.avatarFromBackup(item.key)
                    GalleryMode.PICK_FOR_CHAT ->
                        api.sendBackupToChat(conversationId ?: "", item.key)
                    GalleryMode.BROWSE -> Unit
                }
            }
            _loading.value = false
            result
                .onSuccess { _done.value = true }
                .onFailure {
                    _error.value = (it as? ApiException)?.serverMessage ?: "Aktion fehlgeschlagen."
                }
        }
    }

    companion object {
        /**
         * Page size for backupItems requests; a shorter page marks the end of the folder.
         */
        private const val PAGE = 120

        // Sort choice sticks for the session.
        private var lastSort = GallerySort.DATE
        /**
         * Defaults to DATE in descending order until a sort is chosen.
         */
        private var lastAsc = false

        fun factory(mode: GalleryMode, conversationId: String?): ViewModelProvider.Factory =
            viewModelFactory { initializer { GalleryViewModel(mode, conversationId) } }
    }

    /**
     * True while a page request is running; loadMore checks it so only one page request runs at a
     * time.
     */
    private var loadingMore = false
    /**
     * Incremented by openFolder so that results from earlier loads can be recognised and ignored.
     */
    private var loadGeneration = 0
}
