/*
 * Lets the user paste a track link, load a preview of it through `previewSong`, and then save it
 * or clear it through `saveSong`. Save is enabled only while the trimmed field text still equals
 * the text that was last previewed successfully, so an edited link must be previewed again first.
 * Every network action goes through `submit`, which keeps `isBusy` set while the call runs. While
 * it is set, the field and all buttons are disabled and tapping outside does not close the dialog.
 * Failures are stored in `error` for the banner, and any edit to the field clears it.
 */
package de.obsavel.savechat.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.FavoriteSong
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.FavoriteSongCard
import de.obsavel.savechat.ui.components.spotifyTrackUrl
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FavoriteSongDialog(
    current: FavoriteSong?,
    onDismiss: () -> Unit,
    previewSong: suspend (String) -> FavoriteSong,
    saveSong: suspend (String) -> Unit,
) {
    // The field starts with the link built from the current song's track id, or empty when no song
    // is set.
    val input = remember { mutableStateOf(current?.let { spotifyTrackUrl(it.trackId) } ?: "") }
    val preview = remember { mutableStateOf(current) }
    // This starts equal to the initial field text, so an existing song counts as already previewed
    // and Save is enabled at once when `current` is set.
    val previewedInput = remember { mutableStateOf(input.value) }
    val error = remember { mutableStateOf<String?>(null) }
    val isBusy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!isBusy.value) onDismiss() },
        title = { Text(text = stringResource(R.string.favorite_song_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Input is cut to 2048 characters, and every keystroke clears a shown error.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = {
                        input.value = it.take(2048)
                        error.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.favorite_song_field)) },
                    placeholder = { Text(text = stringResource(R.string.favorite_song_placeholder)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    enabled = !isBusy.value,
                )
                TextButton(
                    onClick = {
                        val value = input.value.trim()
                        submit(scope, isBusy, error) {
                            // The preview is stored before `previewedInput`. If `previewSong`
                            // throws, neither value changes, and the old preview stays tied to the
                            // old text.
                            preview.value = previewSong(value)
                            previewedInput.value = value
                        }
                    },
                    enabled = input.value.isNotBlank() && !isBusy.value,
                ) {
                    Text(if (isBusy.value) "Bitte warten …" else "Vorschau laden")
                }
                // The card shows only while the trimmed field matches the previewed text.
                // Appending a trailing space keeps the card, because trimming removes the space,
                // but changing any other character hides it.
                preview.value?.takeIf { input.value.trim() == previewedInput.value }
                    ?.let { FavoriteSongCard(it) }
                ErrorBanner(error.value)
                if (current != null) {
                    // Removal saves an empty string and then closes the dialog. If the save fails,
                    // `onDismiss` is skipped and the dialog stays open with the error shown.
                    TextButton(
                        onClick = { submit(scope, isBusy, error) { saveSong(""); onDismiss() } },
                        enabled = !isBusy.value,
                    ) { Text(text = stringResource(R.string.favorite_song_remove)) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { val value = input.value.trim(); submit(scope, isBusy, error) { saveSong(value); onDismiss() } },
                enabled = !isBusy.value && preview.value != null &&
                    input.value.trim() == previewedInput.value && input.value.isNotBlank(),
            ) { Text(text = stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isBusy.value) {
                Text(text = stringResource(R.string.cancel))
            }
        },
        containerColor = SaveChatTheme.colors.surfaceElevated,
    )
}

// Runs the action unless one is already running and shows failures in the error banner.
private fun submit(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // `isBusy` is set synchronously, before the launch, so a second tap that arrives before the
    // first coroutine even starts is dropped here.
    if (isBusy.value) return
    isBusy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (cancellation: CancellationException) {
            // Rethrowing keeps a cancelled action, such as one whose scope ended when the dialog
            // left the composition, from being reported as a failure.
            throw cancellation
        } catch (exception: Exception) {
            // A server message from an `ApiException` is preferred. Any other exception, or an
            // `ApiException` without a message, falls back to the fixed text.
            error.value = (exception as? ApiException)?.serverMessage
                ?: "Der Lieblingssong konnte nicht geladen oder gespeichert werden."
        } finally {
            // Resetting in `finally` re-enables the controls after success, failure and
            // cancellation alike.
            isBusy.value = false
        }
    }
}
