/*
 * Group screens for creating a group, viewing and managing one, and joining through an invite
 * token. Admin operations flow through act or the suspend helpers into perform. perform sets busy,
 * clears error, and runs a suspend call that yields a Conversation. On success it upserts that
 * Conversation into ServiceLocator.chats; on failure it stores the readable message.
 * GroupInfoScreen looks up its conversation in the chats flow on every recomposition, so each
 * upsert redraws the screen without local copies. busy and error are plain MutableStates created
 * per screen and passed down, so every helper of one screen reports into the same banner and
 * loading flag.
 */
package de.obsavel.savechat.ui.groups

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.BuildConfig
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.GroupMember
import de.obsavel.savechat.data.model.InvitePreview
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.PrimaryButton
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Server-Meldung eines Fehlers, sonst der Hinweis auf die fehlende Verbindung. */
internal fun readable(error: Throwable): String =
    (error as? ApiException)?.serverMessage ?: "Keine Verbindung zum Server."

/**
 * Neue Gruppe: Namen eingeben, Freunde auswählen, erstellen. [onCreated] bekommt die ID der neuen
 * Unterhaltung.
 */
@Composable
fun CreateGroupScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    val colors = SaveChatTheme.colors
    // Collected from the repository flow; the list recomposes whenever the friends change.
    val friends by ServiceLocator.friends.friends.collectAsState()
    val title = remember { mutableStateOf("") }
    // A Set, so the header count shows each selected entry once, however often a row is toggled.
    val chosen = remember { mutableStateOf(emptySet<String>()) }
    // createGroup reports into a non-null text; blank means no error.
    val error = remember { mutableStateOf("") }
    // Drives the loading look of the create button.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once per entry into the screen; failures are swallowed and the
    // list keeps whatever the flow already holds.
    LaunchedEffect(Unit) { runCatching { ServiceLocator.friends.refresh() } }

    ScreenBackground {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            TopBar("Neue Gruppe", onBack)
            Column(Modifier.padding(horizontal = 20.dp)) {
                // Any edit clears the error, and take(60) truncates, e.g. pasting 70 characters
                // keeps the first 60.
                SaveChatTextField(
                    value = title.value,
                    onValueChange = { title.value = it.take(60); error.value = "" },
                    label = "Gruppenname",
                    placeholder = "z. B. Familie",
                )
                // Turns the blank-means-no-error convention into the nullable value ErrorBanner
                // takes.
                ErrorBanner(error.value.ifBlank { null }, Modifier.padding(top = 8.dp))
                Text(
                    "Mitglieder (${chosen.value.size})",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
                )
            }
            // weight(1f) gives the list the height left between the header and the button, so the
            // button stays at the bottom.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp)) {
                // This hint is an extra item; with an empty list, items(0) below adds nothing.
                if (friends.isEmpty()) {
                    item { Text("Noch keine Freunde – die Gruppe beginnt nur mit dir.", color = colors.textSecondary) }
                }
                // Keys are friend ids, so LazyColumn needs them to be unique; a row keeps its
                // place when the list reorders.
                items(friends.size, key = { friends[it].id }) { i -> CreateGroupScreenItem(friends, chosen).invoke(this, i) }
            }
            // busy is set synchronously before the coroutine starts, so the loading state shows at
            // once; createGroup receives the state holders to report into.
            PrimaryButton(
                "Gruppe erstellen",
                onClick = {
                    busy.value = true
                    scope.launch { createGroup(title, chosen, onCreated, error, busy) }
                },
                modifier = Modifier.padding(20.dp),
                loading = busy.value,
            )
        }
    }
}

/** Ein Freund zum Auswählen: Tipp auf die Zeile oder das Häkchen schaltet ihn um. */
@Composable
internal fun PickRow(user: User, checked: Boolean, onClick: () -> Unit) {
    val colors = SaveChatTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.displayName, mediaUrl = ServiceLocator.api.mediaUrl(user.avatarUrl), sizeDp = 40)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.displayName, color = colors.textPrimary)
            Text("@${user.username}", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The checkbox ignores the new value it is given and calls the same onClick as the row, so
        // both toggle identically; the checked state always comes from the caller.
        Checkbox(checked, { onClick() }, colors = CheckboxDefaults.colors(checkedColor = colors.accent))
    }
}

/**
 * Gruppeninfo: Bild und Name (Admins ändern beides), Medien-Übersicht, Stummschalten,
 * Bildschirmfoto-Sperre und Einladungslink (Admins), Mitglieder verwalten und die Gruppe verlassen.
 */
@Composable
fun GroupInfoScreen(
    conversationId: String,
    onBack: () -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenOverview: (conversationId: String, title: String) -> Unit,
    onLeft: () -> Unit,
) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    // conv is looked up from this list on every recomposition, so any upsertConversation call
    // refreshes the whole screen.
    val conversations by ServiceLocator.chats.conversations.collectAsState()
    val friends by ServiceLocator.friends.friends.collectAsState()
    val me by ServiceLocator.chats.myId.collectAsState()
    // The own id may still be null; orEmpty turns it into "", which matches no member id.
    // rememberUpdatedState lets the comparators and member items read the current id through the
    // State.
    val myId = rememberUpdatedState(me.orEmpty())
    // Empty until the preference emits; while blank, the invite link falls back to
    // BuildConfig.SERVER_URL.
    val server by ServiceLocator.prefs.serverUrl.collectAsState(initial = "")
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val invite = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf(emptySet<String>()) }
    // adding opens the add-members section, and confirmLeave shows the leave dialog.
    var adding by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    // Null while the conversation list has not loaded it yet, or if the id is not in the list.
    val conv = conversations.firstOrNull { it.id == conversationId }

    // Conversations are refreshed only when this id is missing, using conv as captured when the
    // effect starts; friends are always refreshed to fill the add-members candidates. Failures are
    // ignored.
    LaunchedEffect(conversationId) {
        if (conv == null) runCatching { ServiceLocator.chats.refreshConversations() }
        runCatching { ServiceLocator.friends.refresh() }
    }
    // The name field follows the group's name whenever the server reports a new one.
    LaunchedEffect(conv?.peer?.displayName) { draft.value = conv?.peer?.displayName.orEmpty() }
    // The picker is launched with ImageOnly; cancelling yields a null uri and nothing happens. The
    // upload runs through act, so its returned conversation replaces the cached one. It receives
    // the application context rather than the composable's.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) act(scope, busy, error) { uploadGroupAvatar(conversationId, context.applicationContext, uri) }
    }
    // On confirm the dialog closes first, then LeaveGroupAction runs in the screen scope with
    // onLeft and the error state.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Gruppe verlassen?") },
            text = { Text("Du bekommst danach keine Nachrichten dieser Gruppe mehr.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave = false
                        scope.launch { LeaveGroupAction(conversationId, onLeft, error).invoke(this) }
                    },
                    content = ComposableSingletonsGroupScreens.`lambda-1467607103`,
                )
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Abbrechen") } },
        )
    }

    ScreenBackground {
        LazyColumn(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            item { TopBar("Gruppeninfo", onBack) }
            // Without a conversation, only the top bar and a spinner appear, and returning from
            // the builder adds no further items.
            if (conv == null) {
                item { Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) { CircularProgressIndicator(color = colors.accent) } }
                return@LazyColumn
            }
            // The group's name and picture are read from conv.peer. Members are re-sorted on each
            // recomposition.
            val title = conv.peer.displayName
            // The own row first, then admins, then everyone else.
            val members = conv.members.sortedWith(AdminFirstComparator(SelfFirstComparator(myId)))
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only admins get a clickable avatar that opens the image picker.
                    Avatar(
                        title,
                        mediaUrl = ServiceLocator.api.mediaUrl(conv.peer.avatarUrl),
                        sizeDp = 96,
                        modifier = if (conv.amAdmin) {
                            Modifier.clickable {
                                avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        } else Modifier,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(title, color = colors.textPrimary, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                    Text("${members.size} Mitglieder", color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            item { ErrorBanner(error.value, Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }
            if (conv.amAdmin) {
                item {
                    Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The draft is capped at 60 characters, as on the create screen.
                        SaveChatTextField(draft.value, { draft.value = it.take(60) }, label = "Gruppenname", modifier = Modifier.weight(1f))
                        // Enabled only when idle and the trimmed draft differs from the current
                        // name, e.g. title "Familie" with draft "Familie " stays disabled.
                        TextButton(
                            onClick = { act(scope, busy, error) { renameGroup(conversationId, draft) } },
                            enabled = !busy.value && draft.value.trim() != title,
                        ) { Text("Umbenennen") }
                    }
                }
            }
            item {
                // Passes the current group name along, so the overview can show it.
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenOverview(conversationId, title) }.padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Medien, Dateien & Links", color = colors.textPrimary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    Text("›", color = colors.textSecondary, style = MaterialTheme.typography.titleLarge)
                }
            }
            // This call does not go through perform, so busy and error stay untouched and its
            // result is not upserted here; the switch keeps showing conv.muted until the
            // conversation list changes.
            item { SwitchRow("Stummschalten", conv.muted) { scope.launch { setMutedFlag(conversationId, it) } } }
            if (conv.amAdmin) {
                item {
                    // The switch shows the server value and is not flipped locally; it moves only
                    // when the upserted conversation arrives.
                    SwitchRow("Bildschirmfotos sperren", conv.screenshotsBlocked) {
                        act(scope, busy, error, SetScreenshotsBlockedAction(conversationId, it))
                    }
                }
                item {
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                        Text("Einladungslink", color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
                        // The token lives only in this screen's state and starts as null on every
                        // entry.
                        val token = invite.value
                        if (token == null) {
                            // Creating and renewing both run RenewGroupInviteAction with the
                            // invite state.
                            TextButton(onClick = { scope.launch { RenewGroupInviteAction(conversationId, invite).invoke() } }) { Text("Link erstellen") }
                        } else {
                            // The https form opens the app through its deep link (MainActivity).
                            val link = "${server.ifBlank { BuildConfig.SERVER_URL }.trimEnd('/')}/join/$token"
                            // trimEnd removes trailing slashes, so exactly one slash separates the
                            // server from "/join/".
                            Text(link, color = colors.accent, style = MaterialTheme.typography.bodyMedium)
                            Row {
                                // Plain-text ACTION_SEND wrapped in a chooser, so the user picks
                                // the target app.
                                TextButton(onClick = {
                                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                                    context.startActivity(Intent.createChooser(send, "Einladungslink teilen"))
                                }) { Text("Teilen") }
                                TextButton(onClick = { scope.launch { RenewGroupInviteAction(conversationId, invite).invoke() } }) { Text("Erneuern") }
                                // The disable action receives the invite state as well.
                                TextButton(
                                    onClick = { scope.launch { DisableGroupInviteAction(conversationId, invite).invoke() } },
                                    content = ComposableSingletonsGroupScreens.`lambda-1101621616`,
                                )
                            }
                        }
                    }
                }
            }
            item {
                Row(Modifier.padding(start = 20.dp, top = 12.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Mitglieder", color = colors.textSecondary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                    // Admins toggle the add section; the label switches between its two texts.
                    if (conv.amAdmin) TextButton(onClick = { adding = !adding }) { Text(if (adding) "Fertig" else "Mitglieder hinzufügen") }
                }
            }
            if (adding) {
                // Candidates are friends whose id matches no current member.
                val candidates = friends.filter { f -> members.none { it.user.id == f.id } }
                // The "add-" prefix keeps these keys distinct from the member rows below, which
                // use bare user ids.
                items(candidates.size, key = { "add-" + candidates[it].id }) { i ->
                    Box(Modifier.padding(horizontal = 20.dp)) { AddMembersItemContent(candidates, chosen, colors).invoke(this@items, i) }
                }
                item {
                    // The action takes a copy of the selection via toList before chosen is
                    // cleared, and the section closes immediately without waiting for the server;
                    // on failure the selection is gone and only the error remains.
                    TextButton(
                        onClick = {
                            act(scope, busy, error, AddGroupMembersAction(conversationId, chosen.value.toList()))
                            chosen.value = emptySet()
                            adding = false
                        },
                        enabled = chosen.value.isNotEmpty() && !busy.value,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    ) { Text("Hinzufügen (${chosen.value.size})") }
                }
            }
            // Each row receives the shared busy and error states, so member actions report into
            // the same banner.
            items(members.size, key = { members[it].user.id }) { i ->
                GroupMemberItem(members, i, conv, { onOpenContact(it.user.id) }, scope, conversationId, myId, busy, error)
            }
            item {
                // Leaving only opens the confirmation dialog; the action starts from its confirm
                // button.
                TextButton(
                    onClick = { confirmLeave = true },
                    modifier = Modifier.padding(12.dp),
                    content = ComposableSingletonsGroupScreens.`lambda-1531779069`,
                )
            }
        }
    }
}

/** Eine Mitgliedszeile; Admins verwalten andere Mitglieder über das Menü am Ende. */
@Composable
internal fun MemberRow(
    member: GroupMember,
    isMe: Boolean,
    canManage: Boolean,
    onOpenContact: () -> Unit,
    onToggleAdmin: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = SaveChatTheme.colors
    val user = member.user
    // Each row holds its own menu state.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !isMe, onClick = onOpenContact).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.displayName, mediaUrl = ServiceLocator.api.mediaUrl(user.avatarUrl), sizeDp = 40, online = user.online, showPresence = true)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(if (isMe) "${user.displayName} (du)" else user.displayName, color = colors.textPrimary)
            Text("@${user.username}", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // Only the exact role "admin" shows the badge and selects the demote label.
        if (member.role == "admin") Text("Admin", color = colors.accent, style = MaterialTheme.typography.labelMedium)
        // The menu appears only when the caller allows management, and never on the own row.
        if (canManage && !isMe) {
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "${user.displayName} verwalten", tint = colors.textSecondary) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The menu is closed before the callback runs.
                    DropdownMenuItem(
                        text = { Text(if (member.role == "admin") "Admin entfernen" else "Zum Admin machen") },
                        onClick = { menu = false; onToggleAdmin() },
                    )
                    DropdownMenuItem(text = ComposableSingletonsGroupScreens.`lambda1471901098`, onClick = { menu = false; onRemove() })
                }
            }
        }
    }
}

/** Startet eine Gruppen-Aktion; die Antwort des Servers ersetzt die Unterhaltung in der Liste. */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    call: suspend () -> Conversation,
) {
    // Fire and forget: the caller gets no result; outcomes surface through busy, error and the
    // upserted conversation.
    scope.launch { perform(busy, error, call) }
}

/**
 * Suspend variant that runs inside the caller's coroutine with the same busy and error handling as
 * act.
 */
internal suspend fun removeMember(conversationId: String, m: GroupMember, busy: MutableState<Boolean>, error: MutableState<String?>) =
    perform(busy, error, RemoveGroupMemberAction(conversationId, m))

/**
 * Same pattern as removeMember, with SetGroupAdminAction as the call.
 */
internal suspend fun toggleMemberAdmin(conversationId: String, m: GroupMember, busy: MutableState<Boolean>, error: MutableState<String?>) =
    perform(busy, error, SetGroupAdminAction(conversationId, m))

/**
 * busy is reset after both success and failure because runCatching catches the exception. Failures
 * become the ApiException server message, or the no-connection text for other errors and for an
 * ApiException without a message.
 */
private suspend fun perform(busy: MutableState<Boolean>, error: MutableState<String?>, call: suspend () -> Conversation) {
    busy.value = true
    error.value = null
    runCatching { call() }
        .onSuccess { ServiceLocator.chats.upsertConversation(it) }
        .onFailure { error.value = readable(it) }
    busy.value = false
}

/**
 * Beitritt über einen Einladungslink: zeigt Bild, Namen und Größe der Gruppe und tritt bei. Wer schon
 * Mitglied ist, öffnet die Gruppe direkt; [onOpenGroup] bekommt die Unterhaltungs-ID.
 */
@Composable
fun JoinGroupScreen(token: String, onBack: () -> Unit, onOpenGroup: (String) -> Unit) {
    val colors = SaveChatTheme.colors
    val preview = remember { mutableStateOf<InvitePreview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on the token, so the preview is fetched once per token; on failure the preview stays
    // null and the error is shown.
    LaunchedEffect(token) {
        runCatching { ServiceLocator.api.invitePreview(token) }
            .onSuccess { preview.value = it }
            .onFailure { error.value = readable(it) }
    }

    ScreenBackground {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            TopBar("Gruppe beitreten", onBack)
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                ErrorBanner(error.value)
                val p = preview.value
                // While loading there is a spinner; after an error only the banner remains, since
                // the spinner requires error to be null.
                if (p == null) {
                    if (error.value == null) CircularProgressIndicator(color = colors.accent)
                    return@Column
                }
                Avatar(p.title, mediaUrl = ServiceLocator.api.mediaUrl(p.avatarUrl), sizeDp = 96)
                Spacer(Modifier.height(12.dp))
                Text(p.title, color = colors.textPrimary, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                // Exactly one member uses the singular form; every other count, zero included,
                // uses the plural.
                Text(if (p.memberCount == 1) "1 Mitglied" else "${p.memberCount} Mitglieder", color = colors.textSecondary)
                Spacer(Modifier.height(24.dp))
                // Members skip joining and open the conversation by its id.
                if (p.alreadyMember) {
                    PrimaryButton("Gruppe öffnen", onClick = { onOpenGroup(p.conversationId) })
                } else {
                    // busy is set and the error cleared before JoinGroupAction starts; it receives
                    // onOpenGroup together with both states.
                    PrimaryButton(
                        "Beitreten",
                        onClick = {
                            busy.value = true
                            error.value = null
                            scope.launch { JoinGroupAction(token, onOpenGroup, error, busy).invoke() }
                        },
                        loading = busy.value,
                    )
                }
            }
        }
    }
}

@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    val colors = SaveChatTheme.colors
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = colors.textPrimary) }
        Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The toggleable row handles the taps, and the Switch has no handler of its own, so the whole row
 * is the only toggle target.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = SaveChatTheme.colors
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Switch(checked, null, colors = SwitchDefaults.colors(checkedTrackColor = colors.accent))
    }
}
