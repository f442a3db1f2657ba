/*
 * Shows the user's starred messages, loaded once from the server. It draws a spinner while
 * loading, a notice when there is nothing to show, or a scrollable list. Tapping a row opens its
 * conversation at that message. The row's star button removes the row at once, asks the server to
 * unstar, and restores the row if that call fails. All of this runs on the single `items` state:
 * null means still loading, an empty list means nothing to show, and any other list is rendered as
 * rows.
 */
package de.obsavel.savechat.ui.starred

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.StarredItem
import de.obsavel.savechat.ui.chat.shortPreview
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme

import kotlinx.coroutines.launch

@Composable
fun StarredScreen(onBack: () -> Unit, onOpenChat: (conversationId: String, messageId: String) -> Unit) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    // Null is the loading state, so the spinner shows only until the first load sets a list,
    // whether that list is empty or not.
    var items by remember { mutableStateOf<List<StarredItem>?>(null) }
    // Set only when the load fails, and it is shown only in the empty view, where it replaces the
    // default hint.
    var error by remember { mutableStateOf<String?>(null) }
    // Stays null until the stored user id emits; each row's sender label compares against it to
    // decide between "Du" and the peer's name.
    val myId by ServiceLocator.prefs.userId.collectAsState(initial = null)

    // The Unit key runs this load once when the screen enters composition, not on every
    // recomposition. On failure it also sets an empty list, so the spinner is replaced by the
    // error text instead of spinning forever.
    LaunchedEffect(Unit) {
        runCatching { ServiceLocator.api.starred() }
            .onSuccess { items = it }
            .onFailure {
                error = "Konnte nicht geladen werden."
                items = emptyList()
            }
    }

    ScreenBackground {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            Row(
                Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = colors.textPrimary)
                }
                Text(
                    "Markierte Nachrichten",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            // Copying the delegated state into a local val lets the null and isEmpty checks
            // smart-cast it and keeps one snapshot for the whole branch.
            val list = items
            when {
                list == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = colors.accent)
                    }
                }

                // Reached both by a load that returned nothing and by a failed load, because
                // failure stores an empty list; `error` decides which text appears.
                list.isEmpty() -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = null,
                            tint = colors.textSecondary,
                            modifier = Modifier.size(48.dp),
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            error ?: "Noch nichts markiert.\nHalte eine Nachricht gedrückt und wähle „Markieren“.",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                else -> {
                    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                        // Rows are keyed by message id, so removing one row keeps the others'
                        // identity; Compose rejects duplicate keys, so ids must be unique in the
                        // list.
                        items(list, key = { it.message.id }) { item ->
                            val message = item.message
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Both ids are passed so the chat screen can open the
                                        // right conversation and locate the starred message in it.
                                        onOpenChat(message.conversationId, message.id)
                                    }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Falls back to "?" when there is no peer; the peer's avatar path,
                                // possibly null, goes through mediaUrl to build the image address.
                                Avatar(
                                    item.peer?.displayName ?: "?",
                                    null,
                                    ServiceLocator.api.mediaUrl(item.peer?.avatarUrl),
                                    sizeDp = 42,
                                )
                                Spacer(Modifier.width(12.dp))
                                // Weight 1f gives the text column all width left after the avatar
                                // and the star button, so the button stays at the right edge.
                                Column(Modifier.weight(1f)) {
                                    // Produces for example "Du · 14:05" for the user's own
                                    // message, otherwise the peer's name or "Kontakt" when the
                                    // peer is missing, followed by the formatted send time.
                                    Text(
                                        (if (message.senderId == myId) "Du" else (item.peer?.displayName ?: "Kontakt")) +
                                            " · " + formatListTime(message.sentAt),
                                        color = colors.textSecondary,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    Text(
                                        shortPreview(message),
                                        color = colors.textPrimary,
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 3,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // The row disappears before the server call runs; if the unstar
                                // fails, the row is put back in its old place. The filter works on
                                // the list captured when this row was composed.
                                IconButton(onClick = {
                                    items = list.filter { it.message.id != message.id }
                                    scope.launch {
                                        // Passing false to star unstars the message; this runs in
                                        // the screen's coroutine scope, so it is cancelled if the
                                        // screen leaves composition.
                                        runCatching { ServiceLocator.chats.star(message, false) }
                                            .onFailure {
                                                // Reads the list as it is now, since other rows may
                                                // have been removed while this call was running.
                                                val current = items.orEmpty()
                                                // Rebuilds from the captured list, keeping the
                                                // failed message plus whatever is still present, so
                                                // order is kept and later removals stay. Example:
                                                // with [A,B,C], unstar B, then C; items becomes [A];
                                                // if B fails, current is [A] and the result is
                                                // [A,B].
                                                items = list.filter { l ->
                                                    l.message.id == message.id ||
                                                        current.any { it.message.id == l.message.id }
                                                }
                                            }
                                    }
                                }) {
                                    Icon(
                                        Icons.Filled.StarBorder,
                                        "Markierung entfernen",
                                        tint = colors.accent,
                                    )
                                }
                            }
                            // The 70dp start inset equals 16dp row padding plus the 42dp avatar
                            // plus the 12dp spacer, so the divider lines up with the text column.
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
}
