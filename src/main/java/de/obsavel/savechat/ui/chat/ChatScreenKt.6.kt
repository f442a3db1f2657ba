/*
 * Top-level helpers unwrap Compose state holders for the chat screen, returning the current value
 * of a State or writing a new value into a MutableState, MutableIntState or MutableFloatState.
 * Each function only reads or assigns the value, so callers control when and where state changes.
 * They keep no state of their own and need no call order. A read inside composition or a snapshot
 * observer subscribes that caller to later changes.
 */
package de.obsavel.savechat.ui.chat

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.obsavel.savechat.data.call.ActiveGroupCall
import de.obsavel.savechat.data.call.GroupCallState
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.MessageInfo

/**
 * Reading state.value here rather than holding the Boolean lets the composable that calls it
 * recompose when the flag flips.
 */
private fun chatScreenFlag1(state: State<Boolean>): Boolean = state.value

internal fun chatScreenConversation(state: State<Conversation>): Conversation = state.value

private fun chatScreenStringMap(state: State<Map<String, String>>): Map<String, String> = state.value

/**
 * Replaces the whole Message in one snapshot write, so observers never see a partly updated
 * message.
 */
internal fun setChatScreenMessage1(state: MutableState<Message>, message: Message) {
    state.value = message
}

internal fun setChatScreenMessage2(state: MutableState<Message>, message: Message) {
    state.value = message
}

internal fun chatScreenText1(state: State<String>): String = state.value

private fun chatScreenText2(state: State<String>): String = state.value

private fun chatScreenText3(state: State<String>): String = state.value

private fun chatScreenFlag2(state: State<Boolean>): Boolean = state.value

private fun chatScreenText4(state: State<String>): String = state.value

private fun chatScreenMessage1(state: State<Message>): Message = state.value

private fun chatScreenFlag3(state: State<Boolean>): Boolean = state.value

private fun chatScreenCount(state: State<Int>): Int = state.value

/**
 * Returns the same list reference the state holds, without copying.
 */
private fun chatScreenLevels(state: State<List<Float>>): List<Float> = state.value

private fun chatScreenFlag4(state: State<Boolean>): Boolean = state.value

private fun chatScreenVoiceDraft(state: State<VoiceDraft>): VoiceDraft = state.value

private fun chatScreenMessage2(state: State<Message>): Message = state.value

private fun chatScreenUris(state: State<List<Uri>>): List<Uri> = state.value

private fun chatScreenMessage3(state: State<Message>): Message = state.value

/**
 * An empty list comes back as is; this helper adds no null or empty handling.
 */
private fun chatScreenMessages(state: State<List<Message>>): List<Message> = state.value

internal fun chatScreenMessage4(state: State<Message>): Message = state.value

private fun chatScreenConversations(state: State<List<Conversation>>): List<Conversation> = state.value

private fun chatScreenFlag5(state: State<Boolean>): Boolean = state.value

internal fun setChatScreenMessage3(state: MutableState<Message>, message: Message) {
    state.value = message
}

internal fun setChatScreenMessage4(state: MutableState<Message>, message: Message) {
    state.value = message
}

private fun setChatScreenText1(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing through intValue stores a primitive int, avoiding the boxing a MutableState<Int> would
 * need.
 */
private fun setChatScreenCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setChatScreenText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setChatScreenText3(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The map is returned as held, so callers look up each call by its String key themselves.
 */
private fun multiplexCall(state: State<Map<String, ActiveGroupCall>>): Map<String, ActiveGroupCall> = state.value

private fun multiplexCallState(state: State<GroupCallState>): GroupCallState = state.value

private fun multiplexIsOpen(state: State<Boolean>): Boolean = state.value

private fun multiplexDotPhase(state: State<Float>): Float = state.value

private fun multiplexWaveformProgress(state: State<Float>): Float = state.value

private fun multiplexLevelPulse(state: State<Float>): Float = state.value

/**
 * floatValue stores the number unboxed and unchanged, with no clamping of out-of-range progress.
 */
private fun multiplexProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

// Releases the voice-draft player when the effect leaves the composition.
internal fun multiplexPlayerEffect(player: MediaPlayer, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose(player::release)

/**
 * Assigning a new MessageInfo replaces the previous one entirely rather than merging fields.
 */
private fun setMessageInfo(state: MutableState<MessageInfo>, info: MessageInfo) {
    state.value = info
}

/**
 * The Int is stored as given, with no range check on the choice.
 */
private fun setRemindChoice(state: MutableIntState, value: Int) {
    state.intValue = value
}
