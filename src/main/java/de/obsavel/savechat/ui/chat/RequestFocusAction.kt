package de.obsavel.savechat.ui.chat

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a suspend block; the scope argument is never used.
 */
class RequestFocusAction(
    private val requester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Focus may fail if the node is not attached yet; ignore that.
        runCatching { requester.requestFocus() }
    }
}
