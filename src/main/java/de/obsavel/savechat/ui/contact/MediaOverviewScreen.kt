/*
 * Loads one conversation's overview and shows its media, files and links in three tabs under a
 * shared search field. The loaded overview is kept unchanged in remembered state. On each
 * recomposition, a filtered copy is built from the overview and the current query. The tab titles
 * and lists read only that copy, so their counts follow whatever is typed. A null overview means
 * loading; the failure flag is checked first, and it swaps the spinner for a message. formatBytes
 * turns byte counts into German-formatted size labels.
 */
package de.obsavel.savechat.ui.contact

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ConversationOverview
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Verlauf-Übersicht in Unter-Reitern: Medien (Raster), Dateien und Links,
 * alle über ein gemeinsames Suchfeld filterbar.
 */
@Composable
fun MediaOverviewScreen(
    conversationId: String,
    title: String,
    onBack: () -> Unit,
    onOpenMedia: (String) -> Unit,
) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    // Null both while loading and after a failure; loadFailed is what tells those two cases apart.
    var overview by remember { mutableStateOf<ConversationOverview?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Index of the selected tab: 0 is media, 1 is files, and any other value falls to the links
    // branch. Typing a query does not reset it.
    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }

    // Keyed on conversationId, so a new id cancels the running load and starts another. overview
    // is not cleared first, so the previous overview stays on screen until the new request
    // succeeds or fails.
    LaunchedEffect(conversationId) {
        // A failure clears overview and sets loadFailed, so an error message replaces the loading
        // indicator. Cancellation is passed on.
        loadFailed = false
        try {
            overview = ServiceLocator.api.conversationOverview(conversationId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            overview = null
            loadFailed = true
        }
        // The result and any failure of this call are discarded. It runs only after the overview
        // request has finished.
        runCatching { ServiceLocator.chats.loadMessages(conversationId) }
    }

    ScreenBackground {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück",
                        tint = colors.textPrimary)
                }
                Text(title, style = MaterialTheme.typography.titleLarge,
                    color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                placeholder = { Text("Medien, Dateien und Links durchsuchen",
                    color = colors.textSecondary) },
                leadingIcon = {
                    Icon(painterResource(R.drawable.ic_search), contentDescription = null,
                        tint = colors.textSecondary)
                },
                trailingIcon = if (query.isNotEmpty()) {
                    {
                        // This clear button exists only while the query is non-empty.
                        IconButton(onClick = { query = "" }) {
                            Icon(painterResource(R.drawable.ic_close), "Leeren",
                                tint = colors.textSecondary)
                        }
                    }
                } else null,
                singleLine = true,
                shape = MaterialTheme.shapes.extraLarge,
            )

            // Trimmed and lowercased with Locale.ROOT so matching ignores surrounding spaces and
            // case the same way on every device. For example, " Foto " becomes "foto".
            val q = query.trim().lowercase(java.util.Locale.ROOT)
            // Each kind joins its searchable fields with a space before matching. Media uses text
            // then mediaName, files use mediaName then text, and links use only text. A media item
            // with text "Urlaub" and mediaName "IMG_1.jpg" becomes "urlaub img_1.jpg", so the
            // query "img" matches it. With an empty query the loaded overview is used as is,
            // without copying.
            val o = overview?.let { ov ->
                if (q.isEmpty()) ov else ov.copy(
                    media = ov.media.filter { (it.text + " " + (it.mediaName ?: ""))
                        .lowercase(java.util.Locale.ROOT).contains(q) },
                    files = ov.files.filter { ((it.mediaName ?: "") + " " + it.text)
                        .lowercase(java.util.Locale.ROOT).contains(q) },
                    links = ov.links.filter { it.text.lowercase(java.util.Locale.ROOT).contains(q) },
                )
            }
            // A count is appended only once an overview exists, e.g. "Medien (3)" after loading
            // but plain "Medien" while loading or after a failure. The count is the filtered size,
            // not the total.
            val tabs = listOf(
                "Medien" + (o?.media?.let { " (${it.size})" } ?: ""),
                "Dateien" + (o?.files?.let { " (${it.size})" } ?: ""),
                "Links" + (o?.links?.let { " (${it.size})" } ?: ""),
            )
            TabRow(selectedTabIndex = tab, containerColor = Color.Transparent,
                contentColor = colors.accent) {
                tabs.forEachIndexed { i, t ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = {
                        Text(t, color = if (tab == i) colors.accent else colors.textSecondary)
                    })
                }
            }

            // Must come before the null check, because a failed load also leaves o null and would
            // otherwise show the spinner indefinitely.
            if (loadFailed) {
                Empty("Übersicht konnte nicht geladen werden.")
                // Leaves the Column content early, so the header, search field and tabs stay
                // visible but no tab content is composed.
                return@Column
            }
            if (o == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.accent)
                }
                return@Column
            }

            when (tab) {
                0 -> {
                    // A query with no matches empties the filtered list, so it shows this same
                    // message.
                    if (o.media.isEmpty()) {
                        Empty("Noch keine Bilder oder Videos.")
                    } else {
                        // Adaptive fits as many columns of at least 110dp as the width allows.
                        // Roughly 360dp of width gives three columns, which stretch to share the
                        // leftover space.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(110.dp),
                            contentPadding = PaddingValues(2.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Keys come from item ids, so the grid keeps per-item state and scroll
                            // position aligned when filtering changes the list. Ids must be unique
                            // within the list, because lazy layouts reject duplicate keys.
                            items(o.media.size, key = { o.media[it].id }) { i ->
                                MediaGridItemContent(o.media, colors, context, onOpenMedia).invoke(this, i)
                            }
                        }
                    }
                }
                1 -> {
                    if (o.files.isEmpty()) {
                        Empty("Noch keine Dateien.")
                    } else {
                        LazyColumn {
                            // Keyed by file id for the same reason as the media grid.
                            items(o.files.size, key = { o.files[it].id }) { i ->
                                FileOverviewItemContent(o.files, context, colors).invoke(this, i)
                            }
                        }
                    }
                }
                else -> {
                    if (o.links.isEmpty()) {
                        Empty("Noch keine Links.")
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keyed by link id for the same reason as the media grid.
                            items(o.links.size, key = { o.links[it].id }) { i ->
                                LinkOverviewItem(o.links, colors, context).invoke(this, i)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Empty(text: String) {
    // Takes all remaining space below the tabs so the text is centred in the content area.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = SaveChatTheme.colors.textSecondary)
    }
}

/**
 * Uses binary steps (1_048_576 is 1024 × 1024) and German formatting, which writes a decimal
 * comma. For example, 1_572_864 gives "1,5 MB", 1_536 gives "2 KB" after rounding, and 1_023 stays
 * "1023 B". Negative values also take the byte branch.
 */
internal fun formatBytes(bytes: Long): String = when {
    bytes >= 1_048_576 -> "%.1f MB".format(java.util.Locale.GERMANY, bytes / 1_048_576.0)
    // No decimals here, so values just under a megabyte can read "1024 KB"; 1_048_575 bytes, for
    // example, rounds up to that.
    bytes >= 1_024 -> "%.0f KB".format(java.util.Locale.GERMANY, bytes / 1_024.0)
    else -> "$bytes B"
}
