package de.obsavel.savechat.ui.stories

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Texthintergrundfarben für Text-Storys. */
private val StoryColors = listOf(
    "#3b82f6", "#8b5cf6", "#ec4899", "#ef4444", "#f59e0b", "#10b981", "#0f172a"
)

// ----- Story-Erstellung -----

/**
 * Vollbild-Dialog zum Erstellen einer Story: Galerie-Bild/-Video (optional mit Text) oder ein
 * farbiger Text. Das Ergebnis wird über den API-Client hochgeladen und die Liste refresht.
 */
@Composable
fun StoryComposer(onDone: () -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /** Gewählte URI aus der Galerie-Auswahl; null im Text-Modus. */
    val picked = remember { mutableStateOf<Uri?>(null) }
    val busy = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val color = remember { mutableStateOf(StoryColors.first()) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // PickVisualMedia braucht keine Laufzeit-Berechtigung.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            setPicked(picked, uri)
        } else if (getBusy(busy).not()) {
            // Auswahl abgebrochen: Composer direkt wieder schließen.
            onDone()
        }
    }

    LaunchedEffect(Unit) { }

    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        StoryComposerContent(picked, busy, color, context, onDone, text, launcher, error, scope, colors, sending)
    }

}

private fun getPicked(state: MutableState<Uri?>): Uri? = state.value
private fun getBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun getText(state: MutableState<String>): String = state.value
private fun getColor(state: MutableState<String>): String = state.value
private fun getSending(state: MutableState<Boolean>): Boolean = state.value
private fun setSending(state: MutableState<Boolean>, sending: Boolean) { state.value = sending }
private fun getError(state: MutableState<String?>): String? = state.value

/**
 * Posts the picked media with the text as caption, or otherwise a text story in the chosen color.
 * The dialog closes only after both upload and refresh succeed.
 */
private fun publishStory(scope: CoroutineScope, sending: MutableState<Boolean>, error: MutableState<String?>, context: Context, onDone: () -> Unit, picked: MutableState<Uri?>, text: MutableState<String>, color: MutableState<String>) {
    // Set before the coroutine starts, so the busy state shows on the very next recomposition.
    setSending(sending, true)
    setError(error, null)
    scope.launch {
        try {
            val uri = getPicked(picked)
            if (uri != null) {
                ServiceLocator.api.postStoryMedia(context, uri, getText(text))
            } else {
                ServiceLocator.api.postStoryText(getText(text), getColor(color))
            }
            // A refresh failure lands in the generic error below, so the dialog stays open even
            // though the story was already uploaded.
            ServiceLocator.stories.refresh()
            onDone()
        } catch (e: CancellationException) {
            // Rethrown so cancellation, such as the scope ending when the composer leaves
            // composition, is not shown as a publish error by the catch-all below.
            throw e
        } catch (e: ApiException) {
            // Server-supplied text is shown as is; any other failure gets the fixed message.
            setError(error, e.serverMessage)
        } catch (e: Exception) {
            setError(error, "Story konnte nicht veröffentlicht werden.")
        } finally {
            // Runs on success, failure and cancellation alike, so sending never stays stuck at
            // true.
            setSending(sending, false)
        }
    }
}
