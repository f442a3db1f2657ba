/*
 * Shows and edits the signed-in user's profile: name, status, avatar, cover image, mood, favourite
 * song, birthday and last-seen visibility. Most values arrive as flows from `ProfileViewModel`,
 * and edits go back through its methods. The birthday is read from and written to
 * `ServiceLocator.auth` directly, and badges are fetched from `ServiceLocator.api`. Picking an
 * avatar from the gallery stores its URI in `pendingAvatarUri`, which swaps the whole screen for
 * `ImageCropper` until the crop is cancelled or uploaded. A cover image is uploaded straight after
 * picking, without cropping. The view model's `busy` flag disables the picture, cover, mood and
 * song actions while it is true.
 */
package de.obsavel.savechat.ui.profile

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.BadgeView
import de.obsavel.savechat.ui.components.BadgeShowcase
import de.obsavel.savechat.ui.components.BirthdayDialog
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.FavoriteSongCard
import de.obsavel.savechat.ui.components.MoodDialog
import de.obsavel.savechat.ui.components.PrimaryButton
import de.obsavel.savechat.ui.components.ProfileCover
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.formatBirthday
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * `onPickAvatar` is reached only through the backup button, which appears only while the backup
 * preference is on.
 */
@Composable
fun ProfileScreen(onBack: () -> Unit, onPickAvatar: () -> Unit, vm: ProfileViewModel = viewModel()) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val user by vm.user.collectAsState()
    val displayName by vm.displayName.collectAsState()
    val status by vm.status.collectAsState()
    val busy by vm.busy.collectAsState()
    val showLastSeen by vm.showLastSeen.collectAsState()
    val message by vm.message.collectAsState()
    val error by vm.error.collectAsState()
    // This starts as false until the preference flow emits, so the backup button stays hidden on
    // the first frames.
    val backupOn by ServiceLocator.prefs.backupEnabled.collectAsState(initial = false)
    val userId = user?.id
    // Badges are keyed on the user's id, so they are fetched again whenever the id changes. They
    // stay empty while no user is loaded, and any failure of `myBadges` turns into an empty list,
    // which hides the badge section.
    val badges by produceState(initialValue = emptyList<BadgeView>(), key1 = userId) {
        value = if (userId == null) emptyList() else runCatching { ServiceLocator.api.myBadges() }.getOrDefault(emptyList())
    }

    // Zweistufige Bild-Wahl: Galerie → zuschneiden → hochladen.
    var pendingAvatarUri by remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick delivers null and leaves the cropper closed. A chosen image sets the URI,
    // and the next recomposition takes the cropper branch below.
    val avatarPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> pendingAvatarUri = uri }
    // Titelbild: direkt hochladen, ohne Zuschnitt.
    val coverPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            uri?.let { vm.uploadCover(context, it) }
        }
    var showMoodDialog by remember { mutableStateOf(false) }
    var showSongDialog by remember { mutableStateOf(false) }
    // Lieblingssong: Dialog mit Vorschau und Speichern.
    if (showSongDialog) {
        // The dialog runs the preview and save calls through these view-model methods in its own
        // scope, and closes itself through `onDismiss` only after a successful save or removal.
        FavoriteSongDialog(
            current = user?.favoriteSong,
            onDismiss = { showSongDialog = false },
            previewSong = vm::previewFavoriteSong,
            saveSong = vm::saveFavoriteSong,
        )
    }
    // Stimmungs-Dialog: Auswahl schließt den Dialog und setzt die Stimmung.
    if (showMoodDialog) {
        MoodDialog(
            user = user,
            onDismiss = { showMoodDialog = false },
            onSave = { text, emoji, hours ->
                showMoodDialog = false
                vm.setMood(text, emoji, hours)
            },
        )
    }

    // While a URI is pending, the cropper replaces the whole screen. The early `return` skips
    // everything below it, so state remembered further down, such as `showBirthday`, is dropped
    // and starts fresh afterwards. The dialogs above stay composed if their flags are set.
    pendingAvatarUri?.let { uri ->
        ImageCropper(
            uri = uri,
            onCancel = { pendingAvatarUri = null },
            onCropped = { file ->
                pendingAvatarUri = null
                vm.uploadAvatarFile(file)
            },
        )
        return
    }

    // The effect runs each time it enters the composition. Because the cropper branch returns
    // early and removes it, `vm.load()` runs again when the cropper closes.
    LaunchedEffect(Unit) { vm.load() }

    ScreenBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .verticalScroll(rememberScrollState()),
        ) {
            // The loaded user's display name takes priority. Before the user loads, the edited
            // field is used, and "?" is shown when that field is blank.
            val name = user?.displayName ?: displayName.ifBlank { "?" }
            // Tapping the avatar opens the same gallery picker as the text button below, but does
            // nothing while busy. `onMoodClick` is passed as null while no user is loaded or while
            // busy.
            ProfileCover(
                user = user,
                name = name,
                avatarSize = 104,
                onAvatarClick = { if (!busy) avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                // Stimmung antippen → Stimmungs-Dialog öffnen.
                onMoodClick = if (user != null && !busy) ({ showMoodDialog = true }) else null,
                topBar = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = Color.White) }
                    Text("Profil", color = Color.White, style = MaterialTheme.typography.titleLarge)
                },
                coverAction = {
                    // Titelbild-Knöpfe oben rechts. Löschen nur, wenn ein Titelbild existiert.
                    Row(
                        modifier = Modifier.align(Alignment.CenterEnd).padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The remove button exists only when a cover URL is set, and the picker
                        // button's label switches on the same condition.
                        if (user?.coverUrl != null) {
                            FilledTonalButton(
                                onClick = vm::removeCover,
                                enabled = !busy,
                                contentPadding = PaddingValues(horizontal = 12.dp),
                            ) {
                                Icon(Icons.Outlined.Delete, contentDescription = "Titelbild löschen")
                                Text("Entfernen")
                            }
                        }
                        FilledTonalButton(
                            onClick = { coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            enabled = !busy,
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) { Text(if (user?.coverUrl != null) "Titelbild ändern" else "Titelbild wählen") }
                    }
                },
            )

            Column(modifier = Modifier.padding(horizontal = 24.dp)) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(6.dp))
                TextButton(onClick = {
                    avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, enabled = !busy) {
                    Text("Profilbild vom Gerät wählen", color = colors.accent)
                }
                // The backup option follows the preference flow, so it appears or disappears as
                // the setting changes.
                if (backupOn) {
                    TextButton(onClick = onPickAvatar, enabled = !busy) {
                        Text("Aus dem Backup wählen", color = colors.accent)
                    }
                }
                user?.let {
                    Text("@${it.username}", color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }

            Spacer(Modifier.height(26.dp))

            // The spacer after the banner is added only when `error` is non-null. A success
            // message adds its own spacer in the same way.
            ErrorBanner(error)
            if (error != null) Spacer(Modifier.height(12.dp))
            message?.let {
                Text(it, color = colors.online, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
            }

            SaveChatTextField(
                value = displayName,
                onValueChange = vm::onDisplayNameChange,
                label = "Anzeigename",
                placeholder = "Wie dich andere sehen",
            )
            Spacer(Modifier.height(14.dp))
            // The counter shows `status.length` against 140, for example 37/140. Each edit is
            // passed to `vm.onStatusChange` unchanged from this screen.
            SaveChatTextField(
                value = status,
                onValueChange = vm::onStatusChange,
                label = "Status",
                placeholder = "z. B. Bin gerade unterwegs",
                singleLine = false,
                supporting = "${status.length}/140",
            )
            Spacer(Modifier.height(20.dp))

            // Abzeichen — nur sichtbar, wenn vorhanden.
            if (badges.isNotEmpty()) {
                Text("Badges", color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                BadgeShowcase(badges)
                Spacer(Modifier.height(14.dp))
            }

            // Lieblingssong: Karte, falls gesetzt, plus Button zum Hinzufügen/Bearbeiten.
            user?.favoriteSong?.let { FavoriteSongCard(it) }
            // The button is enabled only once the user has loaded, because the dialog starts from
            // `user?.favoriteSong`. The label depends on whether a song is set.
            TextButton(onClick = { showSongDialog = true }, enabled = user != null && !busy) {
                Text(if (user?.favoriteSong == null) "Lieblingssong hinzufügen" else "Lieblingssong bearbeiten")
            }
            Spacer(Modifier.height(20.dp))

            // Geburtstag: aus dem angemeldeten Nutzer der Auth-Sitzung.
            val authUser by ServiceLocator.auth.currentUser.collectAsState()
            var showBirthday by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            // The birthday bypasses the view model: it is read from the auth session's
            // `currentUser` and written with `updateBirthday`. The `busy` flag therefore never
            // disables this row or its dialog.
            if (showBirthday) {
                BirthdayDialog(
                    current = authUser?.birthday,
                    onSave = { iso ->
                        showBirthday = false
                        scope.launch {
                            // The dialog is already closed when this runs. A failing
                            // updateBirthday is caught here and shown as a short toast.
                            // The scope belongs to this composition, so leaving the screen cancels
                            // an update that is still running.
                            runCatching { ServiceLocator.auth.updateBirthday(iso) }
                                .onFailure {
                                    // Only failures other than cancellation show the toast, so
                                    // leaving the screen in the middle of an update stays silent.
                                    if (it !is CancellationException) {
                                        Toast.makeText(context, "Geburtstag konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show()
                                    }
                                }
                        }
                    },
                    onDismiss = { showBirthday = false },
                )
            }

            // Geburtstag: Zeile öffnet den Dialog.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showBirthday = true }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Geburtstag", color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    // The subtitle shows the formatted birthday with the reminder note when a
                    // birthday is set, and otherwise shows a prompt to enter one.
                    Text(
                        authUser?.birthday?.let { "${formatBirthday(it)} · Freunde bekommen am Tag eine Erinnerung" }
                            ?: "Nicht angegeben – tippen zum Eintragen",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text("›", color = colors.textSecondary, style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.height(20.dp))

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("\"Zuletzt online\" zeigen", color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Text("Aus bedeutet: deine Freunde sehen nur noch online oder nichts.", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // Each toggle calls `vm.setShowLastSeen` at once with the new value, and the
                // switch position follows the `showLastSeen` flow.
                Switch(
                    checked = showLastSeen,
                    onCheckedChange = vm::setShowLastSeen,
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.accent),
                )
            }
            Spacer(Modifier.height(24.dp))

            // The button calls `vm.save` and shows its loading state while `busy` is true. The
            // name and status edits reach it only through the view model's state.
            PrimaryButton("Speichern", vm::save, loading = busy)
            Spacer(Modifier.height(12.dp))
            Text("Der Benutzername lässt sich nicht ändern – deine Freunde finden dich darüber.", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(40.dp))
            }
        }
    }
}
