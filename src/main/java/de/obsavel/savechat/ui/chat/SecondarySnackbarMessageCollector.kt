/*
 * Shows each string collected from a flow as a snackbar; emit suspends until that snackbar is
 * dismissed, so later values wait their turn.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

class SecondarySnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
