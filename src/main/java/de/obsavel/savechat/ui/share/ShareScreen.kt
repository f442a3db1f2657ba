/*
 * Lets the user choose a conversation to send shared content to. It reads the conversation list
 * from ServiceLocator.chats, hides archived conversations and those whose peer name doesn't match
 * the search, and shows the rest as clickable rows. Tapping a row uploads each shared URI on the
 * IO dispatcher through ServiceLocator.api.sendPickedChatMedia. When there are no URIs, it sends
 * the caption as a text message through ServiceLocator.chats.send instead. The search text,
 * caption, in-flight target and error are kept in remembered Compose state, and sendingToId blocks
 * further taps until the send ends with onSent or an error message.
 */
package de.obsavel.savechat.ui.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.theme.SaveChatTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShareScreen(content: SharedContent, onBack: () -> Unit, onSent: (conversationId: String) -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen on every emission of the conversations flow, so
    // filtered is rebuilt from the latest list each time.
    val conversations by ServiceLocator.chats.conversations.collectAsState()
    var search by remember { mutableStateOf("") }
    // The caption starts with the shared text, and null text becomes an empty caption.
    var caption by remember { mutableStateOf(content.text ?: "") }
    // Holds the id of the conversation currently being sent to. While it is non-null, every row's
    // clickable is disabled and the matching row shows a spinner.
    var sendingToId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The match is a case-insensitive substring test on the peer's display name, and a blank
    // search keeps every non-archived conversation. For example, the search "an" keeps both "Anna"
    // and "Jan".
    val filtered = conversations
        .filter { !it.archived && (search.isBlank() || it.peer.displayName.contains(search, true)) }

    ScreenBackground {
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).imePadding()) {
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Abbrechen", tint = colors.textPrimary)
                }
                Column {
                    Text("Senden an \u2026", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
                    // The subtitle depends on the URI count: 0 gives "Text", 1 gives "1 Datei" and
                    // 3 gives "3 Dateien".
                    val countLabel = when (content.uris.size) {
                        0 -> "Text"
                        1 -> "1 Datei"
                        else -> "${content.uris.size} Dateien"
                    }
                    Text(countLabel, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }

            Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SaveChatTextField(
                    value = caption,
                    onValueChange = { caption = it },
                    label = if (content.uris.isEmpty()) "Nachricht" else "Bildunterschrift (optional)",
                )
                SaveChatTextField(value = search, onValueChange = { search = it }, label = "Chat suchen")
                // Only the failure branch of a send sets error, so the text appears after the
                // first failed attempt.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }

            // weight(1f) gives the list the height left below the header and fields. Keying items
            // by conversation id keeps each row's identity when the search filter changes the
            // list.
            LazyColumn(modifier = Modifier.weight(1f).padding(top = 8.dp)) {
                items(filtered, key = { it.id }) { conversation ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(enabled = sendingToId == null) {
                                // This is set before the coroutine starts, so on the next
                                // recomposition all rows are disabled and this row shows its
                                // progress indicator.
                                sendingToId = conversation.id
                                scope.launch {
                                    // runCatching covers both the uploads and the text send. The
                                    // first upload that throws skips the remaining URIs and goes
                                    // straight to onFailure.
                                    runCatching {
                                        withContext(Dispatchers.IO) {
                                            // The caption is attached to the first file only
                                            content.uris.forEachIndexed { index, uri ->
                                                ServiceLocator.api.sendPickedChatMedia(
                                                    context = context,
                                                    conversationId = conversation.id,
                                                    uri = uri,
                                                    caption = if (index == 0) caption.trim() else "",
                                                )
                                            }
                                        }
                                        // The text path runs only when nothing was uploaded. With
                                        // no files and a blank caption, nothing is sent, but the
                                        // block still succeeds and onSent is called.
                                        if (content.uris.isEmpty() && caption.isNotBlank()) {
                                            ServiceLocator.chats.send(conversation.id, caption.trim())
                                        }
                                    }.onSuccess {
                                        // Both outcomes reset sendingToId, so the rows become
                                        // clickable again after either result.
                                        sendingToId = null
                                        // The chosen conversation's id goes to the caller, which
                                        // decides what to show next.
                                        onSent(conversation.id)
                                    }.onFailure {
                                        sendingToId = null
                                        // The exception message is appended to the fixed prefix. A
                                        // message of null is rendered as "null" by the string
                                        // template.
                                        error = "Senden fehlgeschlagen: ${it.message}"
                                    }
                                }
                            }
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar URL comes from passing the peer's avatarUrl through
                        // api.mediaUrl, and the avatar is drawn at size 44.
                        Avatar(conversation.peer.displayName, url = ServiceLocator.api.mediaUrl(conversation.peer.avatarUrl), size = 44)
                        Spacer(Modifier.width(14.dp))
                        Text(
                            conversation.peer.displayName,
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Group conversations get a small contacts icon after the name. Its null
                        // content description means it is not announced separately.
                        if (conversation.isGroup) {
                            Icon(painterResource(R.drawable.ic_contacts), null, Modifier.size(18.dp), colors.textSecondary)
                        }
                        // Only the row whose id equals sendingToId shows the progress indicator.
                        if (sendingToId == conversation.id) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp).padding(start = 8.dp), color = colors.accent, strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}
