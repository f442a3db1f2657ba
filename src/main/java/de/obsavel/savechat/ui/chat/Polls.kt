/*
 * Renders chat polls and the dialog that creates them. PollCard reads a poll by id from the shared
 * PollStore.polls state and asks the store to load it when it is absent. It recomposes whenever
 * that state changes, and hands taps on answers and on the close action to votePoll and closePoll.
 * It also keeps a local flag that opens a voter list. CreatePollDialog holds the draft question,
 * answers and flags in remembered state, then passes those state holders to submitPoll, which it
 * launches in the dialog's own coroutine scope.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.launch

/**
 * Shows one poll inside a message bubble. own switches the palette to white tones for the user's
 * own bubble, and myId decides who may close the poll and which voter is listed as "Du".
 */
@Composable
fun PollCard(pollId: String, own: Boolean, myId: String) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    // The lookup in the store's map is repeated on each recomposition, and poll stays null until
    // the store holds an entry for pollId.
    val poll = PollStore.polls.collectAsState().value[pollId]
    var showVoters by remember { mutableStateOf(false) }
    // The effect is keyed on pollId, so the load check runs once per id shown. It loads only if
    // the poll was missing at that first run, and a poll already in the store triggers no load.
    LaunchedEffect(pollId) {
        if (poll == null) PollStore.load(pollId)
    }
    val text = if (own) Color.White else colors.textPrimary
    val sub = if (own) Color.White.copy(alpha = 0.75f) else colors.textSecondary
    // fill tints bars of options the user has not chosen. fillMine uses a higher alpha, so the
    // user's own choices stand out in either palette.
    val fill = if (own) Color.White.copy(alpha = 0.28f) else colors.accent.copy(alpha = 0.18f)
    val fillMine = if (own) Color.White.copy(alpha = 0.5f) else colors.accent.copy(alpha = 0.4f)
    Column(Modifier.widthIn(min = 230.dp).padding(8.dp)) {
        if (poll == null) {
            Text("Umfrage wird geladen …", color = sub)
            // Returning from the Column shows only the loading text. The voter dialog further down
            // checks poll for null on its own, because this return leaves only the Column.
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painterResource(R.drawable.ic_poll),
                null,
                Modifier.size(20.dp),
                tint = text,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                poll.question,
                color = text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            buildString {
                // The subtitle joins the answer mode with optional tags. For example, a closed,
                // anonymous multi-choice poll reads "Mehrere Antworten möglich · anonym ·
                // beendet".
                append(if (poll.multi) "Mehrere Antworten möglich" else "Eine Antwort")
                if (poll.anonymous) append(" · anonym")
                if (poll.closed) append(" · beendet")
            },
            color = sub,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        // Bars are scaled relative to the option with the most votes.
        val maxVotes = poll.options.maxOfOrNull { it.votes }?.coerceAtLeast(1) ?: 1
        for (option in poll.options) {
            // Share of the leading option, not of all votes. With votes 3, 1 and 0, maxVotes is 3, so
            // the bars fill 1.0, 0.33 and 0. With no votes at all, maxVotes falls back to 1, so there
            // is no division by zero and every bar is empty.
            val share = option.votes.toFloat() / maxVotes
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (own) Color.White.copy(alpha = 0.10f) else colors.surfaceElevated)
                    .clickable(enabled = !poll.closed) {
                        // This builds the complete new selection rather than a single toggle. In a
                        // multi poll with [a] chosen, tapping b sends [a, b] and tapping a sends
                        // an empty list. In a single-choice poll, tapping b sends [b] and replaces
                        // a. Closed polls disable the click.
                        val current = poll.options.filter { it.mine }.map { it.id }
                        val next = when {
                            option.mine -> current - option.id
                            poll.multi -> current + option.id
                            else -> listOf(option.id)
                        }
                        // rememberCoroutineScope ties the vote call to this card, so the call is
                        // cancelled if the card leaves composition.
                        scope.launch { votePoll(poll, next) }
                    },
            ) {
                // This is the background bar. matchParentSize keeps it at the row's height,
                // wrapContentWidth(Start) pins it to the left edge, and fillMaxWidth(share) sets
                // its length, with share clamped to the range 0 to 1.
                Box(
                    Modifier
                        .matchParentSize()
                        .wrapContentWidth(Alignment.Start)
                        .fillMaxWidth(share.coerceIn(0f, 1f))
                        .background(if (option.mine) fillMine else fill),
                )
                // The row is drawn after the bar inside the same Box, so the text and count sit on
                // top of the fill.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (option.mine) {
                        Icon(
                            painterResource(R.drawable.ic_check),
                            null,
                            Modifier.size(16.dp),
                            tint = text,
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(option.text, Modifier.weight(1f), color = text)
                    Text(option.votes.toString(), color = text, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The singular wording is used only for exactly one voter, and zero voters take the
            // plural form, as in "0 Personen haben abgestimmt".
            Text(
                "${poll.voters} ${if (poll.voters == 1) "Person hat" else "Personen haben"} abgestimmt",
                Modifier.weight(1f),
                color = sub,
                style = MaterialTheme.typography.labelSmall,
            )
            // The voter list is offered only for non-anonymous polls that have at least one voter,
            // since the dialog shows the names in option.voters.
            if (!poll.anonymous && poll.voters > 0) {
                Text(
                    "Wer?",
                    Modifier.clickable { showVoters = true }.padding(4.dp),
                    color = sub,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Only the poll's creator sees the close action, and only while the poll is still
            // open.
            if (!poll.closed && poll.createdBy == myId) {
                Text(
                    "Beenden",
                    Modifier.clickable { scope.launch { closePoll(poll) } }.padding(4.dp),
                    color = sub,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
    // This sits outside the Column, so the early return there does not skip it, which is why poll
    // is tested again here.
    if (showVoters && poll != null) {
        AlertDialog(
            onDismissRequest = { showVoters = false },
            confirmButton = {
                TextButton(onClick = { showVoters = false }) { Text("OK", color = colors.accent) }
            },
            title = { Text(poll.question, color = colors.textPrimary) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    for (option in poll.options) {
                        Text(
                            "${option.text} (${option.votes})",
                            Modifier.padding(top = 8.dp),
                            color = colors.accent,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // An option without listed voters shows a dash, so its heading is not
                        // followed by an empty gap.
                        if (option.voters.isEmpty()) {
                            Text("—", color = colors.textSecondary)
                        }
                        for (user in option.voters) {
                            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The avatar path is turned into a full address by the API's
                                // mediaUrl before it is drawn at 24 dp.
                                Avatar(user.displayName, null, ServiceLocator.api.mediaUrl(user.avatarUrl), sizeDp = 24)
                                Spacer(Modifier.width(8.dp))
                                // The current user's own entry is labeled "Du" instead of their
                                // display name.
                                Text(
                                    if (user.id == myId) "Du" else user.displayName,
                                    color = colors.textPrimary,
                                )
                            }
                        }
                    }
                }
            },
            containerColor = colors.surfaceElevated,
        )
    }
}

/**
 * This is the form for a new poll in one conversation. The state holders themselves, not their
 * values, go to submitPoll, so it can read the latest input and write error and busy back into the
 * dialog.
 */
@Composable
fun CreatePollDialog(
    conversationId: String,
    onDismiss: () -> Unit,
) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val questionState = remember { mutableStateOf("") }
    var question by questionState
    // The list starts with two empty answers, the minimum that sending requires. It is a snapshot
    // list, so edits, additions and removals all recompose the form.
    val options = remember { mutableStateListOf("", "") }
    val multiState = remember { mutableStateOf(false) }
    var multi by multiState
    val anonymousState = remember { mutableStateOf(false) }
    var anonymous by anonymousState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // busy is set before launching so the button disables at once. submitPoll
                        // gets the error and busy states so it can report a failure and re-enable
                        // the button. It receives the live option list, blank entries included.
                        submitPoll(
                            conversationId,
                            options,
                            questionState,
                            multiState,
                            anonymousState,
                            onDismiss,
                            errorState,
                            busyState,
                        )
                    }
                },
                enabled = !busy && question.isNotBlank() && options.count { it.isNotBlank() } >= 2,
            ) { Text("Senden", color = colors.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen", color = colors.textSecondary) } },
        title = { Text("Neue Umfrage", color = colors.textPrimary) },
        text = {
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A message written to errorState by submitPoll appears at the top of the form
                // until it is replaced or cleared.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // Question input is cut to 200 characters, so pasting longer text keeps only the
                // first 200.
                SaveChatTextField(question, { question = it.take(200) }, "Frage", placeholder = "z. B. Wo essen wir?")
                options.forEachIndexed { index, value ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each answer field writes back into its own list slot and is cut to 100
                        // characters.
                        SaveChatTextField(
                            value,
                            { options[index] = it.take(100) },
                            "Antwort ${index + 1}",
                            Modifier.weight(1f),
                        )
                        // Remove buttons appear only when there are more than two answers, so the
                        // list never drops below the two that sending requires.
                        if (options.size > 2) {
                            IconButton(onClick = { options.removeAt(index) }) {
                                Icon(Icons.Filled.Close, "Entfernen", tint = colors.textSecondary)
                            }
                        }
                    }
                }
                // The add button disappears once there are 12 answers, which caps the list at 12.
                if (options.size < 12) {
                    TextButton(onClick = { options.add("") }) { Text("+ Antwort hinzufügen", color = colors.accent) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both checkboxes write into state holders that submitPoll reads when the poll
                    // is sent.
                    Checkbox(multi, { multi = it }, colors = CheckboxDefaults.colors(checkedColor = colors.accent))
                    Text("Mehrere Antworten erlauben", color = colors.textPrimary)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(anonymous, { anonymous = it }, colors = CheckboxDefaults.colors(checkedColor = colors.accent))
                    Text("Anonym (nur Zahlen sichtbar)", color = colors.textPrimary)
                }
            }
        },
        containerColor = colors.surfaceElevated,
    )
}
