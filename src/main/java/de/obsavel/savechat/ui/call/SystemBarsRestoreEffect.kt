/*
 * Serves as a DisposableEffect's result and shows the system bars again when the effect leaves
 * composition. If the controller is null, disposal does nothing.
 */
package de.obsavel.savechat.ui.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsRestoreEffect(private val controller: WindowInsetsControllerCompat?) :
    DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
