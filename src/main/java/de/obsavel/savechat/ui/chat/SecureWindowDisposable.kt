package de.obsavel.savechat.ui.chat

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * Hebt beim Verlassen des Chats FLAG_SECURE am Fenster wieder auf, sofern der Chat
 * gegen Screenshots gesperrt war.
 */
class SecureWindowDisposable(
    private val secure: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {

    /**
     * Clears FLAG_SECURE only when this chat set it; a null activity or window leaves the flags
     * untouched.
     */
    override fun dispose() {
        if (secure) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
