/*
 * Renders the in-app update flow as one composable that switches on the given UpdateState and
 * shows one SaveChatDialog per step: the offer, download progress, the install prompt, and
 * failure. Each button routes to the updates object from ServiceLocator. The dialog keeps no state
 * of its own and only shows whatever state the caller passes in. Mandatory updates block every
 * dismissal path. The ready step picks between installing and asking for install permission, and a
 * private helper formats the download size.
 */
package de.obsavel.savechat.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.update.UpdateState
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.util.Locale

/**
 * The update dialogs – shows whichever step of the in-app updater is active and reports
 * the user's answer back to [de.obsavel.savechat.data.update.UpdateManager].
 */
@Composable
fun UpdateDialog(state: UpdateState) {
    val colors = SaveChatTheme.colors
    // The button callbacks below capture this reference, so every dialog step talks to the same
    // updates object.
    val updates = ServiceLocator.updates

    when (state) {
        is UpdateState.Available -> {
            val update = state.version
            // For a mandatory update, outside dismissal does nothing, no dismiss label is passed,
            // and dismissible is false. That leaves the confirm button as the only action.
            SaveChatDialog(
                title = "Update verfügbar",
                message = buildString {
                    append("Version ").append(update.versionName)
                    // A size of 0 or less adds nothing after the version name, so the message is
                    // then just "Version x".
                    if (update.sizeBytes > 0) {
                        append(" · ").append(formatSize(update.sizeBytes))
                    }
                },
                onDismiss = { if (!update.mandatory) updates.dismiss() },
                onConfirm = { updates.download(update) },
                confirmLabel = "Jetzt laden",
                confirmIcon = Icons.Filled.Refresh,
                dismissLabel = if (update.mandatory) null else "Später",
                onDismissClick = updates::dismiss,
                dismissible = !update.mandatory,
            ) {
                // The changelog box appears only when there is non-blank text.
                if (update.changelog.isNotBlank()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(colors.surfaceElevated)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "Neu in dieser Version",
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.accent,
                        )
                        // Each line is trimmed, then one leading "-" and one leading "*" are
                        // removed and the line is trimmed again. Lines left blank are dropped, so
                        // "  - Fix login " is shown as "Fix login".
                        update.changelog.lines()
                            .map { it.trim().removePrefix("-").removePrefix("*").trim() }
                            .filter { it.isNotBlank() }
                            .forEach { line ->
                                Row(verticalAlignment = Alignment.Top) {
                                    // The bullet is a separate Text in the Row, so a wrapped
                                    // changelog line stays indented to the right of it.
                                    Text("•  ", color = colors.textSecondary)
                                    Text(
                                        line,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = colors.textSecondary,
                                    )
                                }
                            }
                    }
                }
                // This notice explains why the dialog offers no way to skip the update.
                if (update.mandatory) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Dieses Update ist notwendig, um SentChat weiter zu benutzen.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        is UpdateState.Downloading -> SaveChatDialog(
            title = "Update wird geladen",
            onDismiss = {},
            onConfirm = {},
            confirmLabel = "Bitte warten",
            confirmIcon = Icons.Filled.Refresh,
            message = "Einen Moment – SentChat lädt die neue Fassung.",
            confirmEnabled = false,
            showProgress = true,
            dismissible = false,
        ) {
            // The Box clips the plain 8 dp indicator so that its ends are drawn rounded.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp)),
            ) {
                // Progress is read through a lambda and treated as a fraction from 0 to 1. With
                // gapSize 0 and an empty stop indicator, the bar is drawn as one continuous track.
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    color = colors.accent,
                    trackColor = colors.surfaceElevated,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
            Spacer(Modifier.height(10.dp))
            // The percentage is truncated, not rounded, so a progress of 0.999 shows "99 %".
            Text(
                "${(state.progress * 100).toInt()} %",
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is UpdateState.ReadyToInstall -> {
            // Evaluated during composition, this flag switches the title, message, confirm action
            // and icon together. Without permission, confirming opens the permission setting
            // instead of installing. Both outside dismissal and "Später" call reset, not dismiss.
            val canInstall = updates.canInstall()
            SaveChatDialog(
                title = if (canInstall) "Bereit zur Installation" else "Noch eine Freigabe",
                message = if (canInstall) {
                    "Version ${state.version.versionName} ist geladen. Die Installation übernimmt Android – deine Daten bleiben erhalten."
                } else {
                    "Android muss SentChat noch erlauben, Apps zu installieren. Der nächste Schritt öffnet die passende Einstellung."
                },
                onDismiss = { updates.reset() },
                onConfirm = { if (canInstall) updates.install(state.file) else updates.openInstallPermission() },
                confirmLabel = if (canInstall) "Installieren" else "Erlauben",
                confirmIcon = if (canInstall) Icons.Filled.CheckCircle else Icons.Filled.Info,
                dismissLabel = "Später",
                onDismissClick = updates::reset,
            )
        }

        is UpdateState.Failed -> SaveChatDialog(
            title = "Update fehlgeschlagen",
            message = state.message,
            onDismiss = { updates.reset() },
            onConfirm = { updates.reset() },
            confirmLabel = "Ok",
            confirmIcon = Icons.Filled.Warning,
            isError = true,
        )

        else -> Unit
    }
}

/**
 * Sizes of at least 1,048,576 bytes are shown in MB with one decimal, and smaller sizes in whole
 * KB, using German decimal commas. For example, 5,242,880 bytes gives "5,0 MB", 2,048 bytes gives
 * "2 KB", and 1,048,575 bytes gives "1024 KB".
 */
private fun formatSize(bytes: Long): String =
    if (bytes >= 1_048_576) "%.1f MB".format(Locale.GERMANY, bytes / 1_048_576.0)
    else "%.0f KB".format(Locale.GERMANY, bytes / 1024.0)
