/*
 * Compose screens for the ideas board: a list of the user's ideas, a dialog to submit a new one,
 * and a full-screen chat for each idea. IdeasBoard owns the list and error state. It fills them
 * through reloadIdeas and hands the same scope and states to a socket-frame collector, so pushes
 * can refresh the list. Two saveable flags, submitting and openId, decide which dialog is shown
 * over the list. Finishing a submission and closing a chat both trigger another reloadIdeas. The
 * chat dialog loads its detail through loadIdea, and every load turns failures into text with
 * readable.
 */
package de.obsavel.savechat.ui.ideas

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Idea
import de.obsavel.savechat.data.model.IdeaComment
import de.obsavel.savechat.data.model.IdeaDetail
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.EmptyArt
import de.obsavel.savechat.ui.components.EmptyState
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.SurfaceCard
import de.obsavel.savechat.ui.components.dndRed
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ideen-Board: eigene Vorschläge an das Team. Jede Idee hat einen Chat mit dem Team; Liste und
 * offener Chat laden neu, sobald der Socket ein "idea"-Frame meldet.
 */
@Composable
fun IdeasBoard(onBack: () -> Unit) {
    val colors = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    // ideas and error use plain remember, so they are refetched after recreation. openId and
    // submitting use rememberSaveable, so an open dialog comes back after a configuration change.
    val ideas = remember { mutableStateOf<List<Idea>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var submitting by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so this runs once per entry into composition. The first load is launched, and
    // then collect suspends here; leaving composition cancels the effect and ends the collection.
    LaunchedEffect(Unit) {
        reloadIdeas(scope, ideas, error)
        ServiceLocator.socket.frames.collect(IdeasBoardReloadCollector(scope, ideas, error))
    }

    ScreenBackground {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = colors.textPrimary)
                }
                Text("Ideen", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
            }
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(
                    "Was fehlt dir in der App? Schreib es dem Team – die Antwort kommt hier als Nachricht.",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Setting the flag is all this does; the `if (submitting)` block below then shows
                // SubmitIdeaDialog.
                Button(onClick = { submitting = true }, shape = RoundedCornerShape(14.dp)) {
                    Text("Idee einreichen", fontWeight = FontWeight.SemiBold)
                }
                // error.value is null after any successful reload, so a shown message lasts only
                // until the next load that succeeds.
                ErrorBanner(error.value, Modifier.padding(top = 8.dp))
            }
            // A failed load leaves ideas unchanged, so this empty state also shows while the first
            // load is pending and after a first load fails.
            if (ideas.value.isEmpty()) {
                EmptyState(
                    title = "Noch keine Ideen",
                    message = "Deine Vorschläge und die Antworten des Teams erscheinen hier.",
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    art = EmptyArt.DONE,
                )
            } else {
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by idea id keeps each card's identity across reloads. A tap stores
                    // the id in openId, which opens IdeaChatDialog below.
                    items(ideas.value, key = { it.id }) { idea -> IdeaCard(idea) { openId = idea.id } }
                }
            }
        }
    }

    // The dialogs are placed outside ScreenBackground and draw over the whole screen.
    if (submitting) {
        SubmitIdeaDialog(
            onDismiss = { submitting = false },
            onSubmitted = { detail ->
                submitting = false
                openId = detail.idea.id
                reloadIdeas(scope, ideas, error)
            },
        )
    }
    // Closing the chat clears openId first, which removes the dialog, and then reloads the list so
    // the cards pick up whatever changed in the chat.
    openId?.let { id ->
        IdeaChatDialog(id, onClose = {
            openId = null
            reloadIdeas(scope, ideas, error)
        })
    }
}

/** Eine Idee in der Liste: Titel, Stand und die letzte Nachricht. */
@Composable
private fun IdeaCard(idea: Idea, onOpen: () -> Unit) {
    val colors = SaveChatTheme.colors
    SurfaceCard(Modifier.clickable(onClick = onOpen)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(idea.title, Modifier.weight(1f), color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // The badge appears only for a positive unread count; zero or negative shows
                // nothing.
                if (idea.unread > 0) Badge(containerColor = colors.accent) { Text("${idea.unread}") }
            }
            Text(
                if (idea.answered) "Beantwortet" else "Offen",
                color = if (idea.answered) colors.online else colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            // The preview line, with its spacer, is left out entirely when lastText is null.
            // Otherwise it is prefixed by who wrote last, e.g. lastFromTeam true and "Danke" gives
            // "Team: Danke".
            idea.lastText?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    (if (idea.lastFromTeam) "Team: " else "Du: ") + it,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Neue Idee: Titel (Pflicht) und Beschreibung; nach dem Einreichen öffnet sich ihr Chat. */
@Composable
private fun SubmitIdeaDialog(onDismiss: () -> Unit, onSubmitted: (IdeaDetail) -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // busy is set before sendIdea is launched. It disables the confirm button and makes outside
    // taps and Back ignore dismissal, so a second send cannot start while one is pending.
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("Neue Idee") },
        text = {
            Column {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it; error.value = null },
                    label = { Text("Kurz und knackig") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = body.value,
                    onValueChange = { body.value = it },
                    label = { Text("Beschreibung (optional)") },
                    minLines = 3,
                )
                // The error text appears under the fields only while error.value is non-null.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy.value = true
                    scope.launch { sendIdea(onSubmitted, title, body, error, busy) }
                },
                enabled = title.value.isNotBlank() && !busy.value,
            ) { Text("Einreichen") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Abbrechen")
            }
        },
    )
}

/**
 * Der Chat zu einer Idee, bildschirmfüllend: Beschreibung, Nachrichten und Eingabe. Wer die Idee
 * eingereicht hat, kann sie zurückziehen.
 */
@Composable
private fun IdeaChatDialog(id: String, onClose: () -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // detailState stays null until the first load succeeds; meanwhile the title shows "…" and the
    // comment list is empty.
    val detailState = remember { mutableStateOf<IdeaDetail?>(null) }
    val draftState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    var confirmWithdraw by remember { mutableStateOf(false) }

    // Keyed on id: if the dialog is reused for another idea, the load and the frame collection
    // restart for that id.
    LaunchedEffect(id) {
        loadIdea(scope, id, detailState, onClose, context)
        ServiceLocator.socket.frames.collect(IdeaSocketCollector(id, scope, detailState, onClose, context))
    }

    // Turning off the platform default width lets fillMaxSize below cover the whole screen instead
    // of a centered card.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.background)) {
            val detail = detailState.value
            Row(Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = colors.textPrimary)
                }
                Text(
                    detail?.idea?.title ?: "…",
                    Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Comparing with true handles both a null detail and a false flag, so the withdraw
                // action shows only once the loaded idea is marked mine.
                if (detail?.idea?.mine == true) {
                    TextButton(onClick = { confirmWithdraw = true }) {
                        Text("Zurückziehen", color = dndRed)
                    }
                }
            }
            // The description block appears only for a non-null, non-blank body.
            detail?.idea?.body?.takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.padding(horizontal = 20.dp), color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            val comments = detail?.comments.orEmpty()
            // The item content is rebuilt only when comments changes by equality, so
            // recompositions caused by typing in the draft reuse it.
            val itemContent = remember(comments) { IdeaChatItemContent(comments, scope, id, context, detailState) }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are addressed by index but keyed by comment id, so a deleted or inserted
                // message does not shift the state of its neighbours.
                items(comments.size, key = { comments[it].id }) { index -> itemContent(this, index) }
            }
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draftState.value,
                    onValueChange = { draftState.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Nachricht an das Team …") },
                )
                // sendingState is set before the launch, so the button is disabled at once and a
                // double tap cannot send twice.
                IconButton(
                    onClick = {
                        sendingState.value = true
                        scope.launch { sendIdeaComment(id, draftState, detailState, context, sendingState) }
                    },
                    enabled = draftState.value.isNotBlank() && !sendingState.value,
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Senden", tint = colors.accent)
                }
            }
        }
    }

    // The confirmation sits outside the Dialog and is shown only while confirmWithdraw is true;
    // confirming hands onClose to withdrawIdea.
    if (confirmWithdraw) {
        AlertDialog(
            onDismissRequest = { confirmWithdraw = false },
            title = { Text("Idee zurückziehen?") },
            text = { Text("Die Idee und ihr Chat werden gelöscht.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmWithdraw = false
                    scope.launch { withdrawIdea(id, onClose, context) }
                }) {
                    Text("Zurückziehen", color = dndRed)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmWithdraw = false }) {
                    Text("Abbrechen")
                }
            },
        )
    }
}

/**
 * Eine Nachricht im Ideen-Chat: die des Teams links, eigene rechts. Eigene Nachrichten bieten
 * lange gedrückt "Nachricht löschen" an; [onDelete] löscht sie.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun IdeaMessage(comment: IdeaComment, onDelete: () -> Unit) {
    val colors = SaveChatTheme.colors
    val me by ServiceLocator.auth.currentUser.collectAsState()
    // Both ids must match and the author id must be non-null. A comment with no author is never
    // mine, and with no user signed in a non-null author id cannot match null.
    val mine = comment.author?.id != null && comment.author?.id == me?.id
    var menu by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (mine) colors.bubbleOwn else colors.bubbleOther)
                .combinedClickable(enabled = mine, onClick = {}, onLongClick = { menu = true })
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (comment.admin) {
                Text("Team", color = colors.accent, style = MaterialTheme.typography.labelMedium)
            }
            Text(comment.text, color = if (mine) colors.bubbleOwnText else colors.bubbleOtherText)
            Text(
                formatListTime(comment.createdAt),
                color = (if (mine) colors.bubbleOwnText else colors.bubbleOtherText).copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The menu is a child of the full-width Box, which serves as its anchor.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text("Nachricht löschen", color = dndRed) },
                onClick = { menu = false; onDelete() },
            )
        }
    }
}

/**
 * Lädt die Idee neu. Gibt es sie nicht mehr (zurückgezogen), schließt sich der Chat; andere Fehler
 * meldet ein Toast.
 */
internal fun loadIdea(
    scope: CoroutineScope,
    id: String,
    detailState: MutableState<IdeaDetail?>,
    onClose: () -> Unit,
    context: Context,
) {
    // The request runs in the caller's scope, so its lifetime follows that scope. On success the
    // whole detail replaces the previous one.
    scope.launch {
        runCatching { ServiceLocator.api.idea(id) }
            .onSuccess { detailState.value = it }
            .onFailure {
                // The order of these cases matters: cancellation is checked first so it never
                // reaches the 404 or toast branches. A 404 means the idea is gone and closes the
                // chat through onClose; any other failure is shown as a toast.
                when {
                    // Closing the chat cancels a load still under way; that is no error.
                    it is CancellationException -> Unit
                    (it as? ApiException)?.status == 404 -> onClose()
                    else -> showIdeaToast(context, it.readable())
                }
            }
    }
}

/** Lädt die Liste der Ideen neu; ein Fehler steht in [error], bis ein Laden gelingt. */
internal fun reloadIdeas(scope: CoroutineScope, ideas: MutableState<List<Idea>>, error: MutableState<String?>) {
    // Only a success writes the list and clears the error; a failure keeps the old list and only
    // sets the error text.
    scope.launch {
        runCatching { ServiceLocator.api.ideas() }
            .onSuccess { ideas.value = it; error.value = null }
            .onFailure { error.value = it.readable() }
    }
}

/**
 * A short toast with the given text; used by loadIdea for failures other than cancellation and
 * 404.
 */
internal fun showIdeaToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** Server-Meldung einer ApiException, sonst Hinweis auf fehlende Verbindung. */
internal fun Throwable.readable(): String =
    (this as? ApiException)?.serverMessage ?: "Keine Verbindung zum Server."
