/*
 * Shows one calendar ChatEvent in a Material3 AlertDialog: its type label, title, German-formatted
 * date, optional time and description, and counts of linked messages and events read from JSON
 * array strings. A remembered flag, showSimpleEdit, decides which dialog is drawn. When the flag
 * is true, the detail dialog is swapped for SimpleEventEditDialog, which gets onUpdate and clears
 * the flag on dismiss, so the details reappear. Closing and opening the chat are left to the
 * caller's callbacks.
 */
package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.ui.theme.SaveChatColors
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun EventDetailDialog(
    event: ChatEvent,
    colors: SaveChatColors,
    onEdit: () -> Unit,
    onUpdate: suspend (ChatEvent) -> Unit,
    onDelete: suspend (String) -> Unit,
    onDismiss: () -> Unit,
    onNavigateToChat: ((String) -> Unit)? = null
) {
    // Survives recompositions of this dialog; while true, the detail dialog is not drawn at all.
    var showSimpleEdit by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()

    if (showSimpleEdit) {
        SimpleEventEditDialog(
            event = event,
            colors = colors,
            onUpdate = onUpdate,
            onDismiss = { showSimpleEdit = false }
        )
        // The early return keeps exactly one dialog on screen; clearing the flag recomposes this
        // function, and it falls through to the detail dialog.
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.card,
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                // Type badge
                Text(
                    EventType.fromString(event.type).getDisplayName(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.accent,
                    letterSpacing = 1.sp
                )
                Spacer(Modifier.height(8.dp))

                // Title
                Text(
                    event.title, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    color = colors.textPrimary
                )
                Spacer(Modifier.height(8.dp))

                // Date
                Text(
                    SimpleDateFormat(
                        "EEEE, dd.MM.yyyy",
                        Locale.GERMAN
                    ).format(Date(event.dateEpoch)),
                    fontSize = 14.sp, color = colors.textSecondary
                )

                // The stored time string is shown as is, without parsing or formatting.
                event.scheduledTime?.let {
                    Text("Uhrzeit: $it", fontSize = 14.sp, color = colors.textSecondary)
                }

                // Description
                event.description?.let {
                    // The spacer sits inside the let, so no gap is added when there is no
                    // description.
                    Spacer(Modifier.height(12.dp))
                    Text(it, fontSize = 14.sp, color = colors.textSecondary)
                }

                // Links
                if (!event.messageIds.isNullOrBlank() || !event.linkedEventIds.isNullOrBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Verknüpfungen", fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        color = colors.textPrimary
                    )
                    if (!event.messageIds.isNullOrBlank()) {
                        // The count is the number of elements in the stored JSON array, so
                        // "[\"a\",\"b\"]" gives 2; text that is not a JSON array makes the
                        // constructor throw, and the count falls back to 0.
                        val count = try {
                            JSONArray(
                                event.messageIds
                            ).length()
                        } catch (_: Exception) {
                            0
                        }
                        Text(
                            "$count WhatsApp-Nachrichten",
                            fontSize = 13.sp, color = colors.textSecondary
                        )
                    }
                    if (!event.linkedEventIds.isNullOrBlank()) {
                        // Same parsing and fallback as for messageIds, applied to the linked event
                        // IDs.
                        val count = try {
                            JSONArray(
                                event.linkedEventIds
                            ).length()
                        } catch (_: Exception) {
                            0
                        }
                        Text(
                            "$count verknüpfte Termine",
                            fontSize = 13.sp, color = colors.textSecondary
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = {
                        showSimpleEdit = true
                    }) {
                        Text("Ändern", color = colors.accent)
                    }

                    // The weighted spacer takes all leftover width, which pushes the icon button
                    // to the right edge of the row.
                    Spacer(Modifier.weight(1f))

                    IconButton(onClick = {
                        scope.launch {
                            // Sets the flag to whether conversationId is non-empty: with an ID the
                            // edit dialog opens, and with an empty ID the flag becomes false and
                            // the details stay.
                            showSimpleEdit = event.conversationId.isNotEmpty()
                        }
                    }) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Schließen", color = colors.accent)
            }
        },
        dismissButton = {
            if (onNavigateToChat != null) {
                // The button exists only when a navigation callback was given, and it passes the
                // event's conversationId unchanged.
                TextButton(onClick = { onNavigateToChat(event.conversationId) }) {
                    Text("Zum Chat", color = colors.textSecondary)
                }
            }
        }
    )
}
