/*
 * Renders the body and OK button of a message info dialog, and styles mentions in message text.
 * messageInfoContent chooses between an error text, a spinner, and read/unread lists built from a
 * MessageInfo, and uses formatInfoTime for each reader's timestamp. withMentions turns plain
 * message text into an AnnotatedString whose resolvable mentions are rewritten and bolded. Colors
 * always come in through SaveChatColors, and nothing is kept between calls.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.MessageInfo
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.theme.SaveChatColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex

// Body of the message info dialog: who has read the message and who has not yet.
@Composable
private fun messageInfoContent(
    info: MessageInfo?,
    failed: Boolean,
    c: SaveChatColors,
) {
    // Failure is checked before null, so a failed load shows the error text even though info is
    // still null. A null info without failure means the load is still running, which shows the
    // spinner.
    when {
        failed -> Text("Konnte nicht geladen werden.", color = c.textSecondary)
        info == null -> CircularProgressIndicator(color = c.accent)
        else -> {
            // The 380dp cap with verticalScroll makes long reader lists scroll inside the dialog
            // instead of growing it.
            Column(
                Modifier.heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Gelesen von", color = c.accent, style = MaterialTheme.typography.labelLarge)
                // An empty read list gets a placeholder, while the unread section below is left
                // out entirely when it is empty.
                if (info.readBy.isEmpty()) {
                    Text("Noch niemand", color = c.textSecondary)
                }
                info.readBy.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(
                            fallbackName = r.user.displayName,
                            imageUrl = ServiceLocator.api.mediaUrl(r.user.avatarUrl),
                            size = 30,
                        )
                        Spacer(Modifier.width(10.dp))
                        // Weight makes the name fill the row's remaining width, which pushes the
                        // read time to the right edge.
                        Text(r.user.displayName, color = c.textPrimary, modifier = Modifier.weight(1f))
                        Text(
                            formatInfoTime(r.readAt),
                            color = c.textSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (info.notYet.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Noch nicht gelesen", color = c.textSecondary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    info.notYet.forEach { u: User ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(
                                fallbackName = u.displayName,
                                imageUrl = ServiceLocator.api.mediaUrl(u.avatarUrl),
                                size = 30,
                            )
                            Spacer(Modifier.width(10.dp))
                            // Unread users get no timestamp and use the secondary color instead of
                            // the primary one.
                            Text(u.displayName, color = c.textSecondary)
                        }
                    }
                }
            }
        }
    }
}

// Confirm button of the message info dialog.
@Composable
private fun messageInfoConfirmButton(onConfirm: () -> Unit, c: SaveChatColors) {
    TextButton(onClick = onConfirm) {
        Text("OK", color = c.accent)
    }
}

/**
 * A new formatter is built on every call, in the device's default time zone, and shows day, month,
 * hour and minute with no year.
 */
private fun formatInfoTime(ms: Long): String =
    SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(ms))

// Bolds @username mentions that resolve to a known name, plus @alle / @all.
private fun withMentions(
    text: String,
    usernameToName: Map<String, String>,
    color: Color,
): AnnotatedString {
    // With an empty map nothing is bolded, not even @alle or @all.
    if (usernameToName.isEmpty() || !text.contains('@')) return AnnotatedString(text)
    val pattern = Regex("@([A-Za-z0-9_]{2,32})")
    return buildAnnotatedString {
        var cursor = 0
        for (match in pattern.findAll(text)) {
            // The captured name is lowercased before lookup, so matching ignores case only if the
            // map's keys are lowercase.
            val raw = match.groupValues[1].lowercase()
            // A map entry takes precedence; otherwise both @all and @alle are shown as "@alle".
            val display = usernameToName[raw]
                ?: if (raw == "alle" || raw == "all") "alle" else null
            if (display != null) {
                append(text.substring(cursor, match.range.first))
                withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
                    // The display name replaces the typed username, so "hi @bob!" with bob→Bob
                    // Smith becomes "hi " + bold "@Bob Smith" + "!".
                    append("@$display")
                }
                // Unresolved matches leave the cursor unchanged, so their raw text is copied
                // unchanged by the next append.
                cursor = match.range.last + 1
            }
        }
        // This appends the text after the last replaced mention, or the whole text if nothing
        // matched.
        append(text.substring(cursor))
    }
}
