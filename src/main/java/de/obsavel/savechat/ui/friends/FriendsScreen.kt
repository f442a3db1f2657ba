/*
 * Renders the contacts screen as one scrolling list: a title, a username search field, an optional
 * status banner, search results with a request button, incoming requests with accept and decline,
 * and the friends list with pinned friends first. All list data comes from FriendsViewModel flows
 * collected as Compose state, so any emission recomposes the list. Pins come from a separate
 * preferences flow and are written through a coroutine scope tied to the composition. Each person
 * is drawn by the shared UserRow, which takes an optional click handler and an optional trailing
 * action slot.
 */
package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.VerifiedMark
import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Freunde: finden, Anfragen, Liste.
 */
@Composable
fun FriendsScreen(
    onOpenChat: (String) -> Unit,
    onOpenFriendProfile: (String) -> Unit = {},
    vm: FriendsViewModel = viewModel(),
) {
    val colors = SaveChatTheme.colors
    // Each collectAsState turns a view-model flow into state, so a change to any of these values
    // recomposes the LazyColumn.
    val friends by vm.friends.collectAsState()
    val requests by vm.requests.collectAsState()
    val search by vm.search.collectAsState()
    val results by vm.results.collectAsState()
    val message by vm.message.collectAsState()
    val error by vm.error.collectAsState()
    // The initial value is an empty set, so until prefs emits, no friend counts as pinned and the
    // list keeps the view model's order.
    val pinned by ServiceLocator.prefs.pinnedPeople.collectAsState(initial = emptySet())
    // Pin writes run in this scope because prefs pinPerson and unpinPerson are called from a
    // coroutine; the scope is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The Unit key runs refresh once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item {
            Text(
                "Kontakte",
                style = MaterialTheme.typography.headlineSmall,
                color = colors.textPrimary,
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 12.dp),
            )
        }

        item {
            SaveChatTextField(
                value = search,
                onValueChange = vm::onSearchChange,
                label = "Freund per Benutzername finden",
                placeholder = "z. B. lisa",
                leadingIcon = {
                    Icon(Icons.Filled.Search, null, tint = colors.textSecondary)
                },
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }

        // The banner item exists only while either value is non-null; if both are set, the error
        // and the message appear together and one dismiss button clears them through
        // consumeMessages.
        if (message != null || error != null) {
            item {
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                    error?.let { ErrorBanner(it) }
                    message?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium, color = colors.online)
                    }
                    Spacer(Modifier.height(4.dp))
                    // Hiding the banner relies on the view model resetting message and error; the
                    // item then drops out on the next recomposition.
                    TextButton(onClick = vm::consumeMessages) {
                        Text("Ausblenden", color = colors.textSecondary)
                    }
                }
            }
        }

        if (results.isNotEmpty()) {
            item {
                Text(
                    "Ergebnisse",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp),
                )
            }
            // The "search-" prefix keeps these keys apart from the friend rows keyed by plain user
            // id, so a user who appears in both sections does not produce a duplicate LazyColumn
            // key.
            items(results, key = { "search-${it.id}" }) { user ->
                UserRow(
                    user = user,
                    trailing = {
                        TextButton(onClick = { vm.addFriend(user.username) }) {
                            Text("Anfragen")
                        }
                    },
                )
            }
        }

        if (requests.isNotEmpty()) {
            // The count in the header is the current size of requests; the section, header
            // included, is skipped when the list is empty.
            item { SectionHeader("Anfragen (${requests.size})") }
            items(requests, key = { it.id }) { request ->
                UserRow(
                    user = request.from,
                    trailing = {
                        Row {
                            TextButton(onClick = { vm.accept(request.id) }) {
                                Text("Annehmen", color = colors.primary)
                            }
                            TextButton(onClick = { vm.decline(request.id) }) {
                                Text("Ablehnen", color = colors.decline)
                            }
                        }
                    },
                )
            }
        }

        item { SectionHeader("Freunde (${friends.size})") }
        // With no friends, the header still shows "(0)" followed by this hint, and the items call
        // below adds no rows.
        if (friends.isEmpty()) {
            item {
                Text(
                    "Noch keine Freunde. Finde jemanden über den Benutzernamen oben.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
        }
        // Angeheftete Freunde stehen oben.
        items(
            friends.sortedByDescending { it.id in pinned },
            key = { it.id },
        ) { user ->
            val isPinned = user.id in pinned
            // The sort is on a Boolean key, so true sorts before false, and the stable sort keeps
            // the original order within each group: friends [A, B, C] with pinned {C} become [C,
            // A, B]. isPinned is read from the current pinned set and drives both the toggle
            // branch and the marker color.
            UserRow(
                user = user,
                onClick = { onOpenFriendProfile(user.id) },
                trailing = {
                    // Öffnet den Chat mit dem Freund; onOpenChat bekommt die Unterhaltungs-ID.
                    IconButton(onClick = { vm.openChatWith(user, onOpenChat) }) {
                        // The chat icon is the only part of the row that starts a chat; tapping
                        // elsewhere on the row opens the friend profile instead.
                        Icon(painterResource(R.drawable.ic_chat), "Nachricht", tint = colors.textSecondary)
                    }
                    TextButton(onClick = {
                        scope.launch {
                            // The branch uses the isPinned value captured during composition; once
                            // prefs emits the new set, the list recomposes, re-sorts and the row
                            // moves.
                            if (isPinned) {
                                ServiceLocator.prefs.unpinPerson(user.id)
                            } else {
                                ServiceLocator.prefs.pinPerson(user.id)
                            }
                        }
                    }) {
                        // The marker uses the primary color while the friend is pinned and the
                        // secondary text color otherwise.
                        Text("◆", color = if (isPinned) colors.primary else colors.textSecondary)
                    }
                },
            )
        }
    }
}

/**
 * Gives every section header the same label style and spacing, with more top padding than the
 * "Ergebnisse" label.
 */
@Composable
internal fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = SaveChatTheme.colors.textSecondary,
        modifier = Modifier.padding(start = 20.dp, top = 22.dp, bottom = 6.dp),
    )
}

/** Eine Zeile mit Avatar (inkl. Online-Punkt), Namen und optionaler Aktion. */
@Composable
internal fun UserRow(
    user: User,
    onClick: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    val colors = SaveChatTheme.colors
    // Modifier order matters here: the first padding is the margin outside the card, clip comes
    // before background so the corners are rounded, clickable sits after clip so its ripple stays
    // inside the shape, and the last padding spaces the content inside the card.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Avatar(
            name = user.displayName,
            avatarUrl = ServiceLocator.api.mediaUrl(user.avatarUrl),
            size = 44,
            online = user.online,
            showPresence = true,
            dnd = user.dnd,
        )
        Spacer(Modifier.width(12.dp))
        // The weight makes the name column take all remaining width, which keeps the trailing
        // actions pinned to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    user.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                VerifiedMark(user.verified)
            }
            Text(
                "@${user.username}",
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary,
            )
        }
        // The trailing content is placed inside the Row, so several composables passed here line
        // up horizontally after the name column.
        trailing?.invoke()
    }
}
