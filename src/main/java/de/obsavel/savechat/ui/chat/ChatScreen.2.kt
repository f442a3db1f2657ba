/*
 * Helpers for the chat screen's input area: close icons for the reply and edit bars, @-mention
 * insertion into the draft, Boolean state accessors for menu and dialog flags, the attach button
 * icon, and the entries of the attach dropdown. The caller owns every launcher and MutableState
 * flag and hands them in. Each dropdown entry first sets the attach flag to false, then either
 * launches an activity-result request or sets a dialog flag the caller observes. Mention helpers
 * rewrite the whole draft through ChatViewModel.onDraftChange.
 */
package de.obsavel.savechat.ui.chat

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.GroupMember
import de.obsavel.savechat.ui.theme.SaveChatColors

@Composable
private fun ReplyCloseIcon(c: SaveChatColors) {
    Icon(Icons.Filled.Close, contentDescription = "Antwort verwerfen", tint = c.textSecondary)
}

@Composable
private fun EditCloseIcon(c: SaveChatColors) {
    Icon(Icons.Filled.Close, contentDescription = "Bearbeiten abbrechen", tint = c.textSecondary)
}

private fun mentionMember(member: GroupMember, vm: ChatViewModel, query: String, draft: State<String>) =
    insertMention(vm, query, draft, member.user.username)

private fun mentionEveryone(vm: ChatViewModel, query: String, draft: State<String>) =
    insertMention(vm, query, draft, "alle")

// Ersetzt die laufende @-Abfrage: schneidet sie samt "@" ab und setzt "@name " ein.
private fun insertMention(vm: ChatViewModel, query: String, draft: State<String>, name: String) =
    vm.onDraftChange(draft.draftText().dropLast(query.length + 1) + "@$name ")

/**
 * These accessors just read and write value, so the name only documents which flag is meant at a
 * call site; any MutableState<Boolean> works, and the caller passes a separate state for each
 * flag.
 */
private var MutableState<Boolean>.attachMenuOpen: Boolean get() = value; set(value) { this.value = value }
private var MutableState<Boolean>.eventDialogOpen: Boolean get() = value; set(value) { this.value = value }
private var MutableState<Boolean>.pollDialogOpen: Boolean get() = value; set(value) { this.value = value }
/**
 * The close helpers only ever write false; the dropdown opens the dialogs by setting the
 * properties directly.
 */
private fun MutableState<Boolean>.closePollDialog() { pollDialogOpen = false }
private fun MutableState<Boolean>.closeEventDialog() { eventDialogOpen = false }
private fun MutableState<Boolean>.openAttachMenu() { attachMenuOpen = true }
private fun MutableState<Boolean>.closeAttachMenu() { attachMenuOpen = false }

@Composable
private fun AttachButtonIcon(c: SaveChatColors, sending: State<Boolean>) {
    when {
        // While isSending() is true on the state, a 20 dp spinner replaces the plus icon.
        sending.isSending() ->
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = c.accent, strokeWidth = 2.dp)
        else -> Icon(Icons.Filled.Add, contentDescription = "Anhängen", tint = c.accent)
    }
}

// Der Inhalt des Anhängen-Dropdowns: jede Auswahl schließt das Menü und startet dann ihre Aktion.
@Composable
private fun ColumnScope.DropdownMenuContent(
    photosLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    cameraLauncher: ManagedActivityResultLauncher<String, *>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    attach: MutableState<Boolean>, capturingVideo: MutableState<Boolean>,
    eventDialogOpen: MutableState<Boolean>, pollDialogOpen: MutableState<Boolean>, c: SaveChatColors,
) {
    // Every entry closes the menu before launching, so the dropdown is dismissed before the picker
    // or dialog appears.
    AttachItem(R.drawable.ic_photo, "Fotos & Videos") {
        attach.closeAttachMenu()
        photosLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
    AttachItem(R.drawable.ic_camera, "Foto aufnehmen") {
        // Both camera entries share one launcher, so this flag is set before the request to let
        // the caller's result callback tell photo from video.
        attach.closeAttachMenu(); capturingVideo.setFlag(false)
        // The launcher takes a permission string, so this starts the camera permission request;
        // capture follows from whatever callback the caller registered.
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
    AttachItem(R.drawable.ic_videocam, "Video aufnehmen") {
        attach.closeAttachMenu(); capturingVideo.setFlag(true)
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
    AttachItem(R.drawable.ic_file, "Datei") {
        attach.closeAttachMenu()
        fileLauncher.launch(arrayOf("*/*"))
    }
    AttachItem(R.drawable.ic_event, "Termin") {
        attach.closeAttachMenu()
        // Setting the flag makes the caller show the event dialog; closeEventDialog resets it
        // later.
        eventDialogOpen.eventDialogOpen = true
    }
    AttachItem(R.drawable.ic_poll, "Umfrage") {
        attach.closeAttachMenu()
        pollDialogOpen.pollDialogOpen = true
    }
    // Standort teilen: fragt zuerst die Standortberechtigungen an.
    DropdownMenuItem(
        text = { Text("Standort senden", color = c.textPrimary) },
        onClick = { attach.closeAttachMenu()
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) },
        leadingIcon = {
            Icon(Icons.Filled.LocationOn, contentDescription = null,
                modifier = Modifier.size(22.dp), tint = c.accent)
        },
    )
}
