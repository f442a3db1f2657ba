/*
 * Renders the privacy part of the settings screen as two cards: one for exporting the user's data
 * and deleting the account, and one linking to the legal pages. Tapping a row only flips a
 * remembered flag, and that flag decides whether the export dialog or the delete dialog is
 * composed. Confirming the export passes the dialog's checkbox choice to startExport, which hands
 * an authenticated download to the system DownloadManager. The delete dialog sends the entered
 * password to the backend. On success it tears down the local services and calls onDeleted; on
 * failure it stays open with an error line.
 */
package de.obsavel.savechat.ui.settings

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.SurfaceCard
import de.obsavel.savechat.ui.components.openLegalPage
import de.obsavel.savechat.ui.theme.ErrorRed
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Rot für die Lösch-Aktion und Fehlermeldungen. */
private val Danger = ErrorRed

/**
 * Datenschutz in den Einstellungen: eigene Daten als ZIP herunterladen und das
 * Konto löschen; dazu Links zu den Rechtstexten.
 */
@Composable
fun PrivacySettings(sectionTitle: @Composable (String) -> Unit, onDeleted: () -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    // These flags live in the composition, so they reset to false whenever PrivacySettings leaves
    // it.
    var showExportDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // The caller decides how a heading is drawn; this composable supplies only the text.
    sectionTitle("Deine Daten")
    SurfaceCard {
        Column {
            PrivacyRow(
                icon = R.drawable.ic_download,
                title = "Meine Daten herunterladen",
                subtitle = "Profil, Chats, Anrufe und mehr als ZIP-Datei",
                onClick = { showExportDialog = true },
            )
            HorizontalDivider(color = colors.outline)
            PrivacyRow(
                icon = R.drawable.ic_delete,
                title = "Konto löschen",
                subtitle = "Abmelden und nach 30 Tagen alles endgültig löschen",
                danger = true,
                onClick = { showDeleteDialog = true },
            )
        }
    }

    sectionTitle("Rechtliches")
    SurfaceCard {
        Column {
            // Each triple holds the title, the subtitle and the page key passed to openLegalPage.
            // A divider goes only before rows after the first, so three rows get two dividers.
            listOf(
                Triple("Datenschutzerklärung", "Welche Daten SentChat speichert und warum", "datenschutz"),
                Triple("Nutzungsbedingungen", "Was erlaubt ist und was nicht", "nutzungsbedingungen"),
                Triple("Impressum", "Wer hinter SentChat steht", "impressum"),
            ).forEachIndexed { i, (title, subtitle, page) ->
                if (i > 0) HorizontalDivider(color = colors.outline)
                PrivacyRow(
                    icon = R.drawable.ic_info,
                    title = title,
                    subtitle = subtitle,
                    onClick = { openLegalPage(context, page) },
                )
            }
        }
    }

    if (showExportDialog) {
        // This state is remembered inside the if block, so it is dropped when the dialog closes
        // and starts unchecked each time the dialog opens.
        var includeFiles by remember { mutableStateOf(false) }
        // The flag is cleared before startExport runs, so the dialog closes even when enqueueing
        // fails; that failure then shows only as a toast.
        SaveChatDialog(
            icon = painterResource(R.drawable.ic_download),
            title = "Meine Daten herunterladen",
            body = "Du bekommst eine ZIP-Datei mit deinem Profil, allen Chats, Anrufen, " +
                "Stories und Einstellungen. Sie landet in „Downloads/SentChat“.",
            confirm = "Herunterladen",
            dismiss = "Abbrechen",
            onConfirm = {
                showExportDialog = false
                startExport(context, includeFiles)
            },
            onDismiss = { showExportDialog = false },
            onCancel = { showExportDialog = false },
            optionContent = {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { includeFiles = !includeFiles },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both the row click and the checkbox write includeFiles. The row inverts it
                    // and the checkbox sets the reported value, so either target toggles it.
                    Checkbox(
                        checked = includeFiles,
                        onCheckedChange = { includeFiles = it },
                        colors = CheckboxDefaults.colors(checkedColor = colors.accent),
                    )
                    Text(
                        "Eigene Fotos, Videos und Dateien mitnehmen (kann groß werden)",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                }
            },
        )
    }

    if (showDeleteDialog) {
        DeleteAccountDialog(
            onDismiss = { showDeleteDialog = false },
            onDeleted = onDeleted,
        )
    }
}

/** Eine Zeile im Datenschutz-Bereich – wie ein Settings-Eintrag gestaltet. */
@Composable
private fun PrivacyRow(
    icon: Int,
    title: String,
    subtitle: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = SaveChatTheme.colors
    // In a danger row both the icon and the title turn red, while the subtitle keeps the secondary
    // colour.
    val tint = if (danger) Danger else colors.textPrimary
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the title text beside it carries the row's meaning.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(21.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        // The weight lets the text column take all the width left after the 21 dp icon and the 14
        // dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = tint)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
        }
    }
}

/**
 * Lädt den Export über den [DownloadManager]; das Bearer-Token geht als Header mit.
 */
private fun startExport(context: Context, withFiles: Boolean) {
    val api = ServiceLocator.api
    // LocalDate.toString gives the ISO form, so names look like sentchat-daten-YYYY-MM-DD.zip, and
    // two exports on the same day ask for the same name.
    val fileName = "sentchat-daten-${LocalDate.now()}.zip"
    // One runCatching covers building the request, looking up the service and enqueueing. A bad
    // URI, a rejected destination or a missing DownloadManager all end in the short failure toast,
    // and the success toast appears only after enqueue returns.
    runCatching {
        // A null token still produces an Authorization header, just with nothing after the prefix.
        // The file goes to a SentChat subfolder of the public Downloads directory, and the system
        // shows a notification once the download completes.
        val request = DownloadManager.Request(Uri.parse(api.exportUrl(withFiles)))
            .addRequestHeader("Authorization", "Bearer ${api.bearerToken().orEmpty()}")
            .setTitle("SentChat – meine Daten")
            .setMimeType("application/zip")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SentChat/$fileName")
        // Enqueue returns immediately with a download id that is not kept, so this code does not
        // follow progress or completion.
        context.getSystemService(DownloadManager::class.java).enqueue(request)
        Toast.makeText(context, "Wird in „Downloads/SentChat“ gespeichert …", Toast.LENGTH_LONG).show()
    }.onFailure {
        Toast.makeText(context, "Download nicht möglich", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Löschdialog: verlangt das Passwort und eine Bestätigung per Checkbox. Nach
 * erfolgreicher Löschung beim Backend wird lokal abgemeldet.
 */
@Composable
private fun DeleteAccountDialog(onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val colors = SaveChatTheme.colors
    // This scope is cancelled when the dialog leaves the composition, which also cancels a delete
    // request still in flight.
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var confirmed by remember { mutableStateOf(false) }
    // While busy is true the dialog shows its loading state, and both dismiss and cancel are
    // ignored, so it cannot be closed mid-request.
    var busy by remember { mutableStateOf(false) }
    // The error is cleared when a new attempt starts and on every password edit.
    var error by remember { mutableStateOf<String?>(null) }

    SaveChatDialog(
        icon = painterResource(R.drawable.ic_delete),
        title = "Konto löschen?",
        body = "Du wirst sofort abgemeldet und bist für niemanden mehr sichtbar. Nach 30 Tagen " +
            "werden Profil, Dateien, Backups und die Inhalte deiner Nachrichten endgültig gelöscht. " +
            "Lade vorher deine Daten herunter, wenn du sie behalten willst.",
        confirm = "Endgültig löschen",
        dismiss = "Abbrechen",
        confirmEnabled = confirmed && password.isNotBlank(),
        loading = busy,
        destructive = true,
        onConfirm = {
            busy = true
            error = null
            scope.launch {
                // Only when the backend call returns without throwing does the local cleanup run;
                // any exception goes to the failure branch.
                runCatching { ServiceLocator.api.deleteAccount(password) }
                    .onSuccess {
                        // Lokal aufräumen und abmelden; onDeleted folgt auch, wenn dabei etwas scheitert.
                        runCatching {
                            // The four steps run in this order inside one runCatching. If an
                            // earlier step throws, the later ones, including logout, are skipped
                            // and the exception is swallowed.
                            ServiceLocator.chats.stop()
                            ServiceLocator.friends.clear()
                            ServiceLocator.events.clear()
                            ServiceLocator.auth.logout()
                        }
                        // onDeleted runs whether or not the cleanup succeeded. busy is not reset
                        // here, so the dialog stays locked until the caller removes it.
                        onDeleted()
                    }
                    .onFailure { e ->
                        busy = false
                        // An ApiException with a message shows that message; any other failure, or
                        // one without a message, shows the generic connection hint. Resetting busy
                        // re-enables the dialog so the user can try again.
                        error = (e as? ApiException)?.message ?: "Hat nicht geklappt – Verbindung prüfen."
                    }
            }
        },
        onDismiss = { if (!busy) onDismiss() },
        onCancel = { if (!busy) onDismiss() },
        optionContent = {
            SaveChatTextField(
                value = password,
                onValueChange = { password = it; error = null },
                label = "Passwort zur Bestätigung",
                isPassword = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    .clickable { confirmed = !confirmed },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checked state uses the danger red, unlike the accent colour of the export
                // checkbox.
                Checkbox(
                    checked = confirmed,
                    onCheckedChange = { confirmed = it },
                    colors = CheckboxDefaults.colors(checkedColor = Danger),
                )
                Text(
                    "Ja, ich möchte mein Konto löschen.",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary,
                )
            }
            error?.let {
                // The error line sits below the checkbox and disappears once the password is
                // edited.
                Text(it, style = MaterialTheme.typography.bodySmall, color = Danger)
            }
        },
    )
}
