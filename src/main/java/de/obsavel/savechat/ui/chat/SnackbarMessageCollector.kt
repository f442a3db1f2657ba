/*
 * Displays each collected string through the SnackbarHostState; emit returns only once the
 * snackbar is dismissed, so messages appear one at a time.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
