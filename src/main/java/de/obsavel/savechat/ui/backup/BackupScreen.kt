/*
 * Renders the backup screen: the account's storage quota, a backup of the device's photos and
 * videos, a restore back to the device, and a summary of what the server already holds. All
 * displayed data comes from BackupViewModel state flows collected as Compose state, and every
 * button calls back into that model. Starting a backup needs a backup password first. When none
 * exists, the button opens the password dialog with pendingStart set, and the effect watching
 * passwordSaved starts the backup once the model reports a successful save. Media permissions are
 * requested through an activity-result launcher before model.start runs; private helpers draw
 * rows, titles and byte sizes.
 */
package de.obsavel.savechat.ui.backup

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.obsavel.savechat.R
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.SurfaceCard
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.util.Locale

// Screen: device backup (photos/videos) to the SentChat server.
@Composable
fun BackupScreen(
    onOpenGallery: () -> Unit,
    model: BackupViewModel = viewModel(),
) {
    val colors = SaveChatTheme.colors
    // Each flow is collected as state, so any change the model emits recomposes the parts of the
    // screen that read it.
    val progress by model.progress.collectAsState()
    val stats by model.stats.collectAsState()
    val storage by model.storage.collectAsState()
    val restoreProgress by model.restoreProgress.collectAsState()
    val images by model.images.collectAsState()
    val videos by model.videos.collectAsState()

    // Required permissions depend on which categories are selected.
    val requiredPerms = remember(images, videos) { requiredPermissions(images, videos) }
    // The callback receives a map from permission to granted flag, and one grant is enough to
    // start. On Android 14 a user who allows only selected media therefore still starts the
    // backup. If the map holds no true value, including an empty map from a dismissed request, the
    // model is told the permission was denied.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) model.start() else model.permissionDenied()
    }
    val context = LocalContext.current
    // Opens the system details page for this app's own package. runCatching swallows any exception
    // from startActivity, so a device without that settings screen just ignores the tap.
    val openAppSettings: () -> Unit = {
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    // Keyed on Unit, so the stats reload once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.refreshStats() }

    // Backup password dialog state.
    val passwordSaved by model.passwordSaved.collectAsState()
    val passwordError by model.passwordError.collectAsState()
    // These dialog fields use plain remember, so they reset to their initial values whenever this
    // composable leaves composition and is composed again.
    var showPasswordDialog by remember { mutableStateOf(false) }
    // Set only by the "Jetzt sichern" path, to tell a save made to unblock a backup apart from a
    // save made through the change button.
    var pendingStart by remember { mutableStateOf(false) }
    var passwordInput by remember { mutableStateOf("") }
    var oldPasswordInput by remember { mutableStateOf("") }

    // Starts the device-media backup, asking for media permissions first if needed.
    fun startBackup() {
        // requiredPermissions returns an empty array only on Android 13 with no category checked.
        // Every other case goes through the launcher, whose callback then calls model.start or
        // model.permissionDenied.
        if (requiredPerms.isEmpty()) model.start() else permLauncher.launch(requiredPerms)
    }

    // Close the dialog on success and, if the gate was what stopped a start,
    // kick the backup off right away instead of making the user tap again.
    LaunchedEffect(passwordSaved) {
        // The effect restarts whenever passwordSaved changes. Consuming the flag sets it back to
        // false, so the next successful save flips it to true again and reaches this block once
        // more; left true, a later save would not change the key.
        if (passwordSaved) {
            model.consumePasswordSaved()
            showPasswordDialog = false
            passwordInput = ""
            oldPasswordInput = ""
            if (pendingStart) {
                pendingStart = false
                // pendingStart is cleared before the call, so a later password change does not
                // start a second run.
                startBackup()
            }
        }
    }

    if (showPasswordDialog) {
        // Reread on each composition of the dialog, this decides the title, the message and
        // whether the old-password field is shown.
        val passwordIsSet = storage?.backupProtected == true
        // Used both for dismissing the dialog and for the cancel button. It drops pendingStart, so
        // an abandoned dialog never triggers a backup later. It leaves the typed inputs as they
        // are.
        val closePasswordDialog: () -> Unit = {
            showPasswordDialog = false
            pendingStart = false
            model.clearPasswordError()
        }
        SaveChatDialog(
            title = if (passwordIsSet) "Backup-Passwort ändern" else "Backup-Passwort festlegen",
            message = if (passwordIsSet)
                "Zum Ändern brauchst du das bisherige Passwort."
            else
                "Mit diesem Passwort schützt du den Zugriff auf deine gesicherten Medien. Merk es dir gut.",
            confirmLabel = "Speichern",
            onConfirm = {
                model.savePassword(passwordInput, oldPasswordInput.ifBlank { null })
            },
            onDismiss = closePasswordDialog,
            confirmEnabled = passwordInput.isNotBlank(),
            dismissLabel = "Abbrechen",
            onDismissClick = closePasswordDialog,
            icon = Icons.Filled.Lock,
        ) {
            if (passwordIsSet) {
                SaveChatTextField(
                    value = oldPasswordInput,
                    onValueChange = { oldPasswordInput = it; model.clearPasswordError() },
                    label = "Bisheriges Passwort",
                    isPassword = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Spacer(Modifier.height(12.dp))
            }
            SaveChatTextField(
                value = passwordInput,
                onValueChange = { passwordInput = it; model.clearPasswordError() },
                label = "Neues Passwort",
                isPassword = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                isError = passwordError != null,
                supportingText = passwordError,
            )
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 100.dp),
    ) {
        Text(
            "Komplett-Backup",
            color = colors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
        )

        // ── Account storage quota ──
        SurfaceCard {
            Column(Modifier.padding(20.dp)) {
                val quota = storage
                // Used space plus the bytes uploaded by the current run (a finished run is in it).
                val usedNow = (quota?.usedBytes ?: 0L) + if (progress.running) progress.uploadedBytes else 0L
                val max = quota?.quotaBytes ?: 0L
                // A missing quota, or a quota of zero, gives 0 so there is no division by zero.
                // The clamp keeps an over-quota account at a full bar; 2.5 GB of 10 GB gives 0.25.
                val pctUsed = if (max > 0) (usedNow.toFloat() / max).coerceIn(0f, 1f) else 0f
                // Clamped so an account over its quota shows 0 B free instead of a negative size.
                val freeBytes = (max - usedNow).coerceAtLeast(0L)
                Text("Dein Speicherplatz", color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
                Text(
                    if (quota == null) "wird geladen …" else "${freeBytes.formatBytes()} frei",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (quota == null) ""
                    else "${usedNow.formatBytes()} von ${max.formatBytes()} belegt",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                LinearProgressIndicator(
                    progress = { pctUsed },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    color = if (pctUsed > 0.9f) MaterialTheme.colorScheme.error else colors.accent,
                    trackColor = colors.surfaceElevated,
                )
                if (quota != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Backup ${quota.backupBytes.formatBytes()} · Chat-Medien ${quota.mediaBytes.formatBytes()}",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // ── Backup password ──
                    if (quota.backupProtected) {
                        // Shown only when a password already exists. Setting the first one happens
                        // only through the gated "Jetzt sichern" button below.
                        TextButton(onClick = { showPasswordDialog = true }) {
                            Text("Backup-Passwort ändern", color = colors.accent)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // ── Media section ──
        SurfaceCard {
            Column(Modifier.padding(20.dp)) {
                Icon(painterResource(R.drawable.ic_backup), null, tint = colors.accent, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(12.dp))
                Text(
                    "Medien sichern",
                    style = MaterialTheme.typography.titleLarge,
                    color = colors.textPrimary,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Setze einen Haken und alle ausgewählten Dateien vom Handy landen auf deinem SentChat-Server. Schon gesicherte Dateien werden übersprungen – du kannst das Backup jederzeit erneut starten.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary,
                )
                Spacer(Modifier.height(16.dp))

                // Both checkboxes lock while a run is active, so the selected categories, and with
                // them requiredPerms, cannot change mid-run.
                CheckRow("Bilder", "Alle Fotos vom Gerät", images, enabled = !progress.running) {
                    model.setImages(it)
                }
                CheckRow("Videos", "Kann viel Speicher brauchen", videos, enabled = !progress.running) {
                    model.setVideos(it)
                }

                Spacer(Modifier.height(16.dp))

                if (progress.running) {
                    LinearProgressIndicator(
                        progress = { progress.fraction },
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        color = colors.accent,
                        trackColor = colors.surfaceElevated,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Optional parts are appended only when present. For example, 1 failure and a
                    // speed text yield "12 von 40 · 9 hochgeladen · 2 schon gesichert · 1
                    // fehlgeschlagen · " followed by the speed text.
                    val failedPart = if (progress.failed > 0) " · ${progress.failed} fehlgeschlagen" else ""
                    val speedPart = progress.speedText?.let { " · $it" } ?: ""
                    Text(
                        "${progress.processed} von ${progress.total} · " +
                            "${progress.uploaded} hochgeladen · ${progress.skipped} schon gesichert" +
                            failedPart + speedPart,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Reason of the last failed upload, if any.
                    progress.lastError?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    progress.currentFile?.let {
                        Text(
                            it,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // While a run is active, this cancel button replaces the start button, so only
                    // one of the two is ever on screen.
                    OutlinedButton(
                        onClick = model::cancel,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Backup abbrechen") }
                } else {
                    Button(
                        onClick = {
                            if (storage?.backupProtected == true) {
                                startBackup()
                            } else {
                                // No backup password yet — required before anything
                                // can be started. Ask first, start right after.
                                pendingStart = true
                                showPasswordDialog = true
                            }
                        },
                        enabled = images || videos,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = Color.White),
                    ) { Text("Jetzt sichern") }
                }

                // Shown whether or not a run is active, so a final or error message stays visible
                // after the run ends.
                progress.message?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    // A permission denial has nowhere to go inside this app —
                    // point at the system settings page instead of a dead end.
                    if (it.startsWith("Kein Zugriff")) {
                        TextButton(onClick = openAppSettings) {
                            Text("App-Einstellungen öffnen", color = colors.accent)
                        }
                    }
                }
            }
        }

        // ── Restore section ──
        SectionTitle("Wiederherstellen")
        SurfaceCard {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Holt alle gesicherten Dateien zurück aufs Gerät – nach Ordnern getrennt unter Bilder/SentChat und Filme/SentChat. Was schon da ist, wird übersprungen.",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))
                // Restore has its own progress state and buttons, with no password gate and no
                // permission request on this screen.
                if (restoreProgress.running) {
                    LinearProgressIndicator(
                        progress = { restoreProgress.fraction },
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        color = colors.accent,
                        trackColor = colors.surfaceElevated,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "${restoreProgress.processed} von ${restoreProgress.total} · " +
                            "${restoreProgress.restored} geladen · ${restoreProgress.skipped} übersprungen",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    restoreProgress.currentFile?.let {
                        Text(
                            it,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = model::cancelRestore,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Wiederherstellen abbrechen") }
                } else {
                    OutlinedButton(
                        onClick = model::startRestore,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Wiederherstellen") }
                }
                // Like the backup message, this shows whether or not a restore is running.
                restoreProgress.message?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // ── Stats ──
        SectionTitle("Auf dem Server")
        SurfaceCard {
            Column(Modifier.padding(16.dp)) {
                // A missing summary and a summary with zero files both show the empty text, and
                // the gallery button below stays available in either case.
                if (stats == null || stats.count == 0) {
                    Text("Noch nichts gesichert.", color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                } else {
                    InfoRow("Dateien", stats.count.toString())
                    InfoRow("Größe", stats.totalBytes.formatBytes())
                    // The timestamp goes through the shared list-time formatter used elsewhere in
                    // the UI.
                    InfoRow("Letztes Backup", formatListTime(stats.lastAt))
                }
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onOpenGallery,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Gesicherte Medien ansehen") }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "Hinweis: Der Upload läuft, solange die App geöffnet ist oder der Verbindungsdienst aktiv bleibt. " +
                "Große Videosammlungen brauchen im WLAN entsprechend lange.",
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun CheckRow(title: String, subtitle: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    val colors = SaveChatTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onChange(!checked) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onChange(it) },
            enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = colors.accent, checkmarkColor = Color.White),
        )
        Spacer(Modifier.width(6.dp))
        Column {
            Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    val colors = SaveChatTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the label take all the leftover width, which pushes the value to the
        // right edge.
        Text(label, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Only the top and bottom padding are set here; the horizontal inset comes from the parent
    // column.
    Text(
        text,
        color = SaveChatTheme.colors.textSecondary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
    )
}

/**
 * Below Android 13, the single storage permission is returned whatever the flags say. From 13 on,
 * each checked category adds its own permission, and from 14 on the user-selected permission is
 * always added. Example: on Android 14 with images only, the result is READ_MEDIA_IMAGES plus
 * READ_MEDIA_VISUAL_USER_SELECTED.
 */
private fun requiredPermissions(images: Boolean, videos: Boolean): Array<String> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    val list = mutableListOf<String>()
    if (images) list += Manifest.permission.READ_MEDIA_IMAGES
    if (videos) list += Manifest.permission.READ_MEDIA_VIDEO
    // Android 14+: also request partial (user-selected) media access.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        list += Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    }
    return list.toTypedArray()
}

/**
 * Uses binary steps of 1024 and checks the thresholds from largest to smallest. The German locale
 * prints a decimal comma. For example, 1 572 864 becomes "1,5 MB", 1536 rounds to "2 KB", and
 * anything under 1024 prints as plain bytes.
 */
private fun Long.formatBytes(): String = when {
    this >= 1024L * 1024 * 1024 * 1024 -> String.format(Locale.GERMANY, "%.2f TB", this / (1024.0 * 1024 * 1024 * 1024))
    this >= 1024L * 1024 * 1024 -> String.format(Locale.GERMANY, "%.2f GB", this / (1024.0 * 1024 * 1024))
    this >= 1024L * 1024 -> String.format(Locale.GERMANY, "%.1f MB", this / (1024.0 * 1024))
    this >= 1024L -> String.format(Locale.GERMANY, "%.0f KB", this / 1024.0)
    else -> "$this B"
}
