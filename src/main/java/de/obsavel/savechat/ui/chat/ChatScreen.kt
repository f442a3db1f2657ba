/*
 * Glue for a Compose chat screen: small functions read and write MutableState holders, turn
 * permission, picker and camera results into ChatViewModel calls, and set up disposable effects.
 * Camera capture works in two steps: the capture URI is stored as a string in a MutableState
 * before the launcher starts, and the result callback reads it back, hands it to pickMedia on
 * success and then passes null. Each effect is set up as a pair: adding FLAG_SECURE and calling
 * onVisible happen when the effect starts, and clearing the flag and calling onHidden happen in
 * onDispose.
 */
package de.obsavel.savechat.ui.chat

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message

/**
 * A no-op callback that ignores the string it receives.
 */
internal fun chatScreenLambda1Lambda0(it: String) {
}

private fun chatScreenLambda8(state: MutableState<Message?>): Message? = state.value

private fun chatScreenLambda11(state: MutableState<Message?>): Message? = state.value

internal fun chatScreenLambda15Lambda14Lambda13(state: MutableState<Message?>) {
    chatScreenLambda12(state, null)
}

// FLAG_SECURE keeps screenshots and the recents preview out while the chat is shown.
internal fun chatScreenLambda18Lambda17(
    active: Boolean,
    activity: Activity?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The onDispose block checks the same condition, so clearFlags runs only when addFlags ran.
    if (active && activity != null) {
        activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    return scope.onDispose {
        if (active && activity != null) activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

internal fun chatScreenLambda23Lambda22Lambda21(state: MutableState<Message?>) {
    chatScreenLambda9(state, null)
}

private fun chatScreenLambda43(state: MutableState<Message?>): Message? = state.value

private fun chatScreenLambda46(state: MutableState<Message?>): Message? = state.value

private fun chatScreenLambda49(state: MutableState<String?>): String? = state.value

private fun chatScreenLambda52(state: MutableIntState): Int = state.intValue

private fun chatScreenLambda55(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun chatScreenLambda58(state: MutableState<String?>): String? = state.value

/**
 * Nothing changes when the hit list is null or empty. Otherwise it records the index and message
 * id, sets showHits to false and asks the model to jump to that message.
 */
private fun goToHit(
    model: ChatViewModel,
    hits: State<List<Message>?>,
    hitIndex: MutableIntState,
    hitId: MutableState<String?>,
    showHits: MutableState<Boolean>,
    next: Int,
) {
    val list = chatScreenLambda38(hits) ?: return
    if (list.isEmpty()) return
    // Out-of-range requests are clamped to the list, so stepping past either end stays on the
    // first or last hit. With three hits, next = 5 gives 2 and next = -1 gives 0.
    val target = next.coerceIn(0, list.lastIndex)
    chatScreenLambda53(hitIndex, target)
    chatScreenLambda59(hitId, list[target].id)
    chatScreenLambda56(showHits, false)
    model.jumpTo(list[target])
}

internal fun chatScreenLambda66Lambda65(model: ChatViewModel, context: Context, grants: Map<String, Boolean>) {
    // One true entry in the grant map is enough to send a location, even if other permissions were
    // denied.
    if (grants.values.any { it }) model.sendLocation(context)
}

internal fun chatScreenLambda68Lambda67(model: ChatViewModel, context: Context, granted: Boolean) {
    // A denied permission leaves the recording untouched.
    if (granted) model.startRecording(context)
}

internal fun chatScreenLambda70Lambda69(model: ChatViewModel, context: Context, uris: List<Uri>) {
    // An empty selection sends nothing.
    if (uris.isNotEmpty()) model.sendFiles(context, uris)
}

internal fun chatScreenLambda72Lambda71(): MutableState<String?> = mutableStateOf(null)

private fun chatScreenLambda73(state: MutableState<String?>): String? = state.value

internal fun chatScreenLambda77Lambda76(
    state: MutableState<String?>,
    model: ChatViewModel,
    success: Boolean,
) {
    // The stored URI string is parsed back and passed as a one-element list. Null is passed to
    // chatScreenLambda74 whether or not capture succeeded.
    if (success) chatScreenLambda73(state)?.let { model.pickMedia(listOf(Uri.parse(it))) }
    chatScreenLambda74(state, null)
}

internal fun chatScreenLambda80Lambda79(
    state: MutableState<String?>,
    model: ChatViewModel,
    success: Boolean,
) {
    // Same handling as the other capture callback; a failed capture adds no media.
    if (success) chatScreenLambda73(state)?.let { model.pickMedia(listOf(Uri.parse(it))) }
    chatScreenLambda74(state, null)
}

private fun chatScreenLambda82(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda83(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun chatScreenLambda86Lambda85(
    context: Context,
    smartCapture: MutableState<Boolean>,
    pendingCameraUri: MutableState<String?>,
    captureVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    camera: Boolean,
) {
    // Nothing is captured unless camera is true.
    if (!camera) return
    val video = chatScreenLambda82(smartCapture)
    // When smartCapture is true, the URI gets an mp4 extension and the video launcher is used;
    // otherwise it gets jpg and the picture launcher is used.
    val target = newCaptureUri(context, if (video) "mp4" else "jpg")
    // The URI must be stored before launching, because the result callback reads it from this
    // state.
    chatScreenLambda74(pendingCameraUri, target.toString())
    // Launch failures are ignored.
    runCatching { if (video) captureVideo.launch(target) else takePicture.launch(target) }
}

internal fun chatScreenLambda89Lambda88(model: ChatViewModel, scope: DisposableEffectScope): DisposableEffectResult {
    // Visibility is tied to the effect's lifetime: onVisible when it enters composition, onHidden
    // when it is disposed.
    model.onVisible()
    return scope.onDispose { model.onHidden() }
}

internal fun chatScreenLambda91Lambda90(model: ChatViewModel, received: List<Uri>) {
    // The received URIs go to pickMedia unchanged, with no empty check, unlike sendFiles above.
    model.pickMedia(received)
}

private fun chatScreenLambda94(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda95(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun chatScreenLambda102Lambda101(
    model: ChatViewModel,
    context: Context,
    caption: String,
    options: SendOptions,
) {
    // The caption and send options are passed through together with the context.
    model.sendPending(context, caption, options)
}

internal fun chatScreenLambda111Lambda106Lambda105(state: MutableState<Message?>) {
    // Passes null to chatScreenLambda44 for this message state.
    chatScreenLambda44(state, null)
}

internal fun chatScreenLambda111Lambda108Lambda107(model: ChatViewModel, message: Message) {
    // Deleting only for this user and deleting for all are separate model calls.
    model.deleteForMe(message)
}

internal fun chatScreenLambda111Lambda110Lambda109(model: ChatViewModel, message: Message) {
    model.deleteForAll(message)
}

internal fun chatScreenLambda116Lambda113Lambda112(state: MutableState<Message?>) {
    // Passes null to chatScreenLambda47 for this message state.
    chatScreenLambda47(state, null)
}

internal fun chatScreenLambda116Lambda115Lambda114(model: ChatViewModel, message: Message, target: Conversation) {
    // Forwards the message to the chosen conversation through the model.
    model.forward(message, target)
}
