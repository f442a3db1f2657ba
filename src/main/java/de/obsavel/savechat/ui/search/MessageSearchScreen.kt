/*
 * Shows a search over the messages of all chats, with the query text and an optional type filter
 * as the inputs. A LaunchedEffect keyed on both inputs waits briefly and then calls
 * ServiceLocator.api.searchAllMessages. It writes the outcome into the results, loading and error
 * state, and the layout below reads only that state. Each result row calls onOpenChat with the
 * message's conversation id and message id, so the caller can open the chat at that message.
 */
package de.obsavel.savechat.ui.search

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.StarredItem
import de.obsavel.savechat.ui.chat.shortPreview
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Suche über die Nachrichten aller Chats, optional nach Fotos, Dateien oder Links gefiltert. */
@Composable
fun MessageSearchScreen(onBack: () -> Unit, onOpenChat: (String, String) -> Unit) {
    val colors = SaveChatTheme.colors
    // Query and filter use rememberSaveable, so they survive configuration changes; results are
    // not saved, and the effect fetches them again for the restored keys.
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf<String?>(null) }
    // Old results stay in place while a new search runs, so the list does not flash empty between
    // searches.
    var results by remember { mutableStateOf<List<StarredItem>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // Stays null until the prefs flow emits, and no row gets the "Du: " prefix until then.
    val me by ServiceLocator.prefs.userId.collectAsState(initial = null)
    // A search runs when a filter is chosen or the trimmed query has at least two characters. For
    // example, "a" does not search, " ab " trims to "ab" and does, and an empty query with filter
    // "link" also does.
    val active = filter != null || query.trim().length >= 2

    // Changing query or filter cancels the running block and starts it again, which together with
    // the delay below acts as a debounce.
    LaunchedEffect(query, filter) {
        // Clears a previous failure at once, so an old error message is not kept for the new
        // input.
        error = false
        if (!active) {
            results = emptyList()
            loading = false
            return@LaunchedEffect
        }
        loading = true
        // Any keystroke within these 300 ms cancels this run before the request is sent.
        delay(300)
        // The query is trimmed again here, so surrounding spaces are not sent to the API.
        runCatching { ServiceLocator.api.searchAllMessages(query.trim(), filter) }
            .onSuccess { results = it }
            .onFailure {
                // runCatching also catches coroutine cancellation, so it is rethrown; otherwise a
                // superseded search would show the failure text.
                if (it is CancellationException) throw it
                error = true
                results = emptyList()
            }
        // Not reached when the run is cancelled, and the restarted run sets loading itself.
        loading = false
    }

    ScreenBackground {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = colors.textPrimary)
                }
                Text("Nachrichten suchen", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
            }

            SaveChatTextField(
                value = query,
                onValueChange = { query = it },
                label = "Suchbegriff",
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = colors.textSecondary) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null value stands for "Alle" and clears the filter, while the other values go
                // to the API unchanged.
                listOf<Pair<String?, String>>(
                    null to "Alle",
                    "media" to "Fotos",
                    "file" to "Dateien",
                    "link" to "Links",
                ).forEach { (value, label) ->
                    val selected = filter == value
                    // A chip counts as selected when its value equals the current filter, and
                    // tapping it sets that value and restarts the search effect.
                    Text(
                        label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) colors.accent else colors.surfaceElevated)
                            .clickable { filter = value }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = if (selected) Color.White else colors.textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }

            when {
                // The spinner shows only while nothing is listed; a reload over existing results
                // keeps the list visible instead.
                loading && results.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.accent)
                }
                // The empty-state text is chosen in priority order: a failure first, then an
                // active search with no hits, then the hint for input that is too short.
                results.isEmpty() -> Text(
                    when {
                        error -> "Suche fehlgeschlagen."
                        active -> "Nichts gefunden."
                        else -> "Mindestens zwei Zeichen eingeben oder oben einen Filter wählen."
                    },
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                else -> LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Message ids are the item keys, and LazyColumn requires keys to be unique, so
                    // the API must not return the same message twice.
                    items(results, key = { it.message.id }) { item ->
                        val msg = item.message
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpenChat(msg.conversationId, msg.id) }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Without a peer, the avatar is built from the name "?", and mediaUrl
                            // receives a null path.
                            Avatar(
                                name = item.peer?.displayName ?: "?",
                                url = ServiceLocator.api.mediaUrl(item.peer?.avatarUrl),
                                size = 42,
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                // Without a peer, the header shows "Chat" in front of the
                                // formatted send time.
                                Text(
                                    "${item.peer?.displayName ?: "Chat"} · ${formatListTime(msg.sentAt)}",
                                    color = colors.textSecondary,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                // Messages sent by the signed-in user get the "Du: " prefix, and
                                // the preview is cut to two lines with an ellipsis.
                                Text(
                                    (if (msg.senderId == me) "Du: " else "") + shortPreview(msg),
                                    color = colors.textPrimary,
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // The inset of 70 dp is the row padding of 16 plus the avatar size of 42
                        // plus the spacer of 12, so the divider starts under the text column.
                        HorizontalDivider(
                            color = colors.outline,
                            modifier = Modifier.padding(start = 70.dp),
                        )
                    }
                }
            }
        }
    }
}
