/*
 * Shows backed-up media on two levels: first a list of folders, then, once a folder is opened, a
 * three-column grid of that folder's items. While the backup is locked, an unlock dialog is drawn
 * on top. Every piece of state comes from GalleryViewModel flows collected as Compose state, and
 * the screen only calls back into the model (openFolder, closeFolder, setSort, toggleOrder,
 * loadMore, unlock). In the grid, groupItems cuts the item list into runs with header rows, and
 * the grid asks for more items when its last visible entry gets close to the end. The helpers
 * FolderRow, GalleryTile, openExternally and formatSize are internal, so other code in the module
 * can call them.
 */
package de.obsavel.savechat.ui.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.BackupItem
import de.obsavel.savechat.ui.components.EmptyArt
import de.obsavel.savechat.ui.components.EmptyState
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.FileTypeBadge
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.VideoPreview
import de.obsavel.savechat.ui.components.fileTypeOf
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gesicherte Medien: erst Ordner-Übersicht, dann der Ordner-Inhalt als Raster.
 */
@Composable
fun GalleryScreen(mode: GalleryMode, targetConversationId: String?, onBack: () -> Unit) {
    // The key includes both mode and targetConversationId, so each combination gets its own
    // ViewModel instance instead of reusing one created with different factory arguments.
    val model: GalleryViewModel = viewModel(
        key = "gallery-$mode-$targetConversationId",
        factory = GalleryViewModel.factory(mode, targetConversationId),
    )
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val folders by model.folders.collectAsState()
    val items by model.items.collectAsState()
    val openFolder by model.openFolder.collectAsState()
    val loading by model.loading.collectAsState()
    val error by model.error.collectAsState()
    val done by model.done.collectAsState()
    val locked by model.locked.collectAsState()
    val unlockError by model.unlockError.collectAsState()
    val admin by model.admin.collectAsState()
    val sort by model.sort.collectAsState()
    val asc by model.asc.collectAsState()
    val endReached by model.endReached.collectAsState()
    // The typed password is kept only in composition and is sent to model.unlock when the user
    // confirms.
    var unlockPassword by remember { mutableStateOf("") }

    // Keyed on done, this runs again whenever the flag changes and leaves the screen only once it
    // turns true.
    LaunchedEffect(done) { if (done) onBack() }

    // The dialog is drawn over the rest of the screen rather than replacing it. Dismissing or
    // cancelling leaves the screen, confirming is possible only with a non-blank password, and the
    // field shows the error whenever unlockError is non-null.
    if (locked) {
        SaveChatDialog(
            title = "Sicherung entsperren",
            onDismiss = onBack,
            confirmText = "Entsperren",
            onConfirm = { model.unlock(unlockPassword) },
            confirmEnabled = unlockPassword.isNotBlank(),
            dismissText = "Abbrechen",
            onDismissAction = onBack,
            icon = Icons.Filled.Lock,
            message = "Gib das Backup-Passwort ein, um deine gesicherten Medien zu sehen.",
            content = {
                SaveChatTextField(
                    value = unlockPassword,
                    onValueChange = { unlockPassword = it },
                    label = "Passwort",
                    password = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    error = unlockError != null,
                    errorText = unlockError,
                )
            },
        )
    }

    // The flow value is copied into a local so that the when branches and the later null checks
    // see one stable value and smart-cast it to String.
    val folderView = openFolder
    val title = when (folderView) {
        null -> "Gesicherte Medien"
        "\u0000alle" -> "Alle Dateien"
        else -> folderView.ifBlank { "Sonstige" }
    }
    // This yields a pair of file count and total bytes. For the combined view both are summed over
    // all folders. For a named folder they come from the matching entry, and if no folder has that
    // name the result is null and the subtitle is left out.
    val folderInfo = when (folderView) {
        null -> null
        "\u0000alle" -> folders.sumOf { it.count } to folders.sumOf { it.totalBytes }
        else -> folders.firstOrNull { it.name == folderView }?.let { it.count to it.totalBytes }
    }

    ScreenBackground {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            Row(Modifier.padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The back arrow goes back one level: inside a folder it returns to the folder
                // list, and only from the list does it leave the screen.
                IconButton(onClick = { if (openFolder != null) model.closeFolder() else onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = colors.textPrimary)
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        title, style = MaterialTheme.typography.titleLarge, color = colors.textPrimary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    folderInfo?.let { (count, bytes) ->
                        Text(
                            "$count Dateien · ${formatSize(bytes)}",
                            style = MaterialTheme.typography.bodySmall, color = colors.textSecondary,
                        )
                    }
                    if (admin) {
                        Text(
                            "Mit Admin-Passwort entsperrt",
                            style = MaterialTheme.typography.bodySmall, color = colors.accent,
                        )
                    }
                    if (mode != GalleryMode.BROWSE) {
                        Text(
                            if (mode == GalleryMode.PICK_AVATAR) "Bild als Profilbild wählen"
                            else "Datei zum Senden wählen",
                            style = MaterialTheme.typography.bodySmall, color = colors.textSecondary,
                        )
                    }
                }
            }

            // Sorting applies only to folder contents, so the sort bar is hidden on the folder
            // list.
            if (folderView != null) SortBar(sort, asc, model::setSort, model::toggleOrder)

            if (loading) LinearProgressIndicator(
                Modifier.fillMaxWidth().height(3.dp), color = colors.accent,
                trackColor = colors.surfaceElevated,
            )
            ErrorBanner(error, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

            if (folderView == null) {
                // The empty state appears only after loading has finished, so an empty list is not
                // reported while the first load is still in progress.
                if (folders.isEmpty() && !loading) {
                    EmptyState(
                        title = "Noch keine Sicherung",
                        text = "Starte im Backup-Tab ein Backup, dann erscheinen deine Ordner hier.",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        art = EmptyArt.BACKUP,
                    )
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The combined row appears only when there are at least two folders,
                        // because with one folder it would just repeat that folder. It uses the
                        // sentinel key, which is also what openFolder receives.
                        if (folders.size > 1) item(key = "\u0000alle") {
                            val total = folders.sumOf { it.count }
                            val bytes = folders.sumOf { it.totalBytes }
                            FolderRow("Alle Dateien", "$total Dateien · ${formatSize(bytes)}", highlight = true) {
                                model.openFolder("\u0000alle")
                            }
                        }
                        // Folder names serve as the lazy keys, so the list assumes they are
                        // unique.
                        items(folders, key = { it.name }) { folder ->
                            FolderRow(
                                name = folder.name,
                                info = "${folder.count} Dateien · ${formatSize(folder.totalBytes)}",
                            ) { model.openFolder(folder.name) }
                        }
                    }
                }
            } else {
                val gridState = rememberLazyGridState()
                // derivedStateOf recomputes on every scroll, but it only triggers recomposition
                // when the boolean changes. With 40 grid entries, a last visible index of 28 gives
                // 28 >= 40 - 12, which is true. Header rows count toward totalItemsCount.
                val nearEnd by remember {
                    derivedStateOf {
                        val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        last >= gridState.layoutInfo.totalItemsCount - 12
                    }
                }
                // Keying on items.size lets the effect fire again after a page arrives while the
                // user is still near the end. The isNotEmpty check keeps it from paging before the
                // first load has produced anything.
                LaunchedEffect(nearEnd, items.size, endReached) {
                    // Nachladen, sobald das Ende des Rasters in Sicht kommt.
                    if (nearEnd && items.isNotEmpty() && !endReached) model.loadMore()
                }
                if (items.isEmpty() && !loading) {
                    EmptyState(
                        title = "Ordner ist leer",
                        text = "Hier liegt (noch) nichts.",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        art = EmptyArt.FOLDER,
                    )
                }
                // Trenner-Zeilen zwischen Gruppen: die Einträge ganzer Zeilen einplanen.
                val groups = remember(items, sort) { groupItems(items, sort) }
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each group with a name gets a full-width header row. A null group, which
                    // occurs for name and size sorting, adds only tiles.
                    groups.forEach { (group, itemsOfGroup) ->
                        group?.let {
                            // The header key uses the group name, which groupItems has already
                            // made unique with "(2)" suffixes. Two equal header keys in one lazy
                            // grid would make Compose throw.
                            item(key = "h-$it", span = { GridItemSpan(maxLineSpan) }) {
                                Text(
                                    it, modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp),
                                    style = MaterialTheme.typography.labelLarge, color = colors.textSecondary,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // Tile keys come from item.key. What GalleryItemAction builds from the
                        // mode, context, model and item becomes the tile's click handler.
                        gridItems(itemsOfGroup, key = { it.key }) { item ->
                            GalleryTile(
                                item, model.thumbUrl(item), model.videoUrl(item), model.captionOf(item),
                                GalleryItemAction(mode, context, model, item),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Sortier-Chips + Richtungs-Schalter über dem Ordner-Inhalt. */
@Composable
private fun SortBar(sort: GallerySort, asc: Boolean, onSort: (GallerySort) -> Unit, onToggleOrder: () -> Unit) {
    // SortBar shows one chip per GallerySort entry and a button that flips the direction. The flip
    // button's label is used only as its content description.
    val colors = SaveChatTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip row takes the remaining width and scrolls sideways, so the direction button
        // stays visible however many chips there are.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GallerySort.entries.forEach { option ->
                FilterChip(
                    selected = option == sort,
                    onClick = { onSort(option) },
                    label = { Text(option.label) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = colors.surface,
                        labelColor = colors.textPrimary,
                        selectedContainerColor = colors.accent,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }
        // This when covers all four sort options with no else branch, so adding a GallerySort
        // entry makes it fail to compile until a label is added here.
        val label = when (sort) {
            GallerySort.NAME -> if (asc) "A bis Z" else "Z bis A"
            GallerySort.DATE -> if (asc) "Älteste zuerst" else "Neueste zuerst"
            GallerySort.SIZE -> if (asc) "Kleinste zuerst" else "Größte zuerst"
            GallerySort.TYPE -> if (asc) "Typ A bis Z" else "Typ Z bis A"
        }
        // The arrow points up for ascending order and down for descending order.
        IconButton(onClick = onToggleOrder) {
            Icon(
                painterResource(if (asc) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down),
                contentDescription = "$label – umkehren",
                tint = colors.textPrimary,
            )
        }
    }
}

/**
 * Teilt die sortierte Liste in Gruppen: null bei Name/Größe (eine flache Liste),
 * sonst ein Monat bzw. ein Typ als Trenner-Zeile.
 * Namensgleiche Gruppen bekommen ein "(2)".
 */
private fun groupItems(
    items: List<BackupItem>,
    sort: GallerySort,
): List<Pair<String?, List<BackupItem>>> {
    // For date sorting the key is the month name and year in the German locale, taken from
    // storedAt read as epoch milliseconds. For type sorting it is the label from fileTypeOf. Any
    // other sort returns early with one unnamed group that holds the whole list.
    val keyOf: (BackupItem) -> String = when (sort) {
        GallerySort.DATE -> {
            { item -> SimpleDateFormat("LLLL yyyy", Locale.GERMANY).format(Date(item.storedAt)) }
        }
        GallerySort.TYPE -> {
            { item -> fileTypeOf(item.name, item.mime).label }
        }
        else -> return listOf(null to items)
    }
    // Zusammenhängende Serien der gesuchten Gruppe – die Liste ist bereits sortiert.
    val runs = mutableListOf<Pair<String, MutableList<BackupItem>>>()
    // Only neighbouring items are merged, so this relies on the list being ordered by the same
    // key. Given keys A, A, B, A, it produces three runs: A with two items, B, and A with one
    // item.
    for (item in items) {
        val name = keyOf(item)
        val last = runs.lastOrNull()
        if (last != null && last.first == name) last.second.add(item)
        else runs.add(name to mutableListOf(item))
    }
    // merge stores 1 for a name seen for the first time and adds 1 on each repeat, returning the
    // new count. The remapping function never returns null, so the !! cannot fail. In the A, A, B,
    // A example the runs are named A, B and "A (2)".
    val seen = mutableMapOf<String, Int>()
    return runs.map { (name, group) ->
        val count = seen.merge(name, 1, Int::plus)!!
        (if (count == 1) name else "$name ($count)") to group
    }
}

/**
 * FolderRow draws one clickable rounded row with an icon tile, the folder name cut to a single
 * line, and an info line below it. highlight switches the tint to the accent colour and the icon
 * to the backup symbol, which is how the combined row is set apart.
 */
@Composable
internal fun FolderRow(name: String, info: String, highlight: Boolean = false, onClick: () -> Unit) {
    val colors = SaveChatTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tone = if (highlight) colors.accent else Color(0xFFF0A024)
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(tone.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
            // Hervorgehobene Zeile mit Sicherungs-Symbol in Akzentfarbe, sonst ein gelber Ordner.
            Icon(
                painterResource(if (highlight) R.drawable.ic_backup else R.drawable.ic_folder),
                contentDescription = null, modifier = Modifier.size(24.dp), tint = tone,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(info, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
        }
    }
}

/**
 * GalleryTile draws a square, rounded, clickable tile. It loads an image from thumbUrl, shows a
 * video preview from videoUrl, or shows a file-type badge for anything else. When a caption is
 * present it is placed at the bottom over a gradient.
 */
@Composable
internal fun GalleryTile(item: BackupItem, thumbUrl: String, videoUrl: String, caption: String?, onClick: () -> Unit) {
    val colors = SaveChatTheme.colors
    Box(
        Modifier.aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(colors.surfaceElevated)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // isImage is checked before isVideo, so an item flagged as both is drawn as an image.
            item.isImage -> AsyncImage(
                model = thumbUrl, contentDescription = item.name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // The preview key is built from the hash of item.key.
            item.isVideo -> VideoPreview("backup-${item.key.hashCode()}", videoUrl, Modifier.fillMaxSize(), 38)
            else -> FileTypeBadge(item.name, item.mime, 48)
        }
        // Bildunterschrift unten auf der Kachel, über einem dunklen Verlauf.
        if (caption != null) {
            // The gradient goes from transparent to 60% black, so the white single-line caption
            // stays readable on light images.
            Text(
                caption,
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
                    .padding(start = 6.dp, end = 6.dp, top = 12.dp, bottom = 4.dp),
                style = MaterialTheme.typography.labelSmall, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Öffnet eine Datei in einer externen App; Fehler werden ignoriert. */
internal fun openExternally(context: Context, url: String, mime: String) {
    // runCatching swallows any exception from building or starting the intent, including the case
    // where no app handles the URI and type. The caller gets no signal either way.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), mime)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the given context is not an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

/**
 * formatSize picks the largest binary unit that the value reaches and formats it in the German
 * locale, which uses a comma as the decimal separator. For example, 1572864 bytes reaches 1 shl 20
 * and prints "1,5 MB", 1500 bytes prints "1 KB", and 512 bytes prints "512 B".
 */
internal fun formatSize(bytes: Long): String = when {
    // The Int thresholds are compared against the Long directly. Gigabytes keep two decimals,
    // megabytes one, and kilobytes are rounded to whole numbers.
    bytes >= 1 shl 30 -> "%.2f GB".format(Locale.GERMANY, bytes / (1024.0 * 1024 * 1024))
    bytes >= 1 shl 20 -> "%.1f MB".format(Locale.GERMANY, bytes / (1024.0 * 1024))
    bytes >= 1 shl 10 -> "%.0f KB".format(Locale.GERMANY, bytes / 1024.0)
    else -> "$bytes B"
}
