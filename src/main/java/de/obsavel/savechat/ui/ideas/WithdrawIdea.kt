/*
 * Deletes the idea on the server. Only on success does it show a confirmation and call onClose.
 */
package de.obsavel.savechat.ui.ideas

import android.content.Context

import de.obsavel.savechat.core.ServiceLocator

internal suspend fun withdrawIdea(id: String, onClose: () -> Unit, context: Context) {
    runCatching { ServiceLocator.api.deleteIdea(id) }.onSuccess {
        showIdeaToast(context, "Idee zurückgezogen")
        onClose()
    }.onFailure { showIdeaToast(context, it.readable()) }
}
