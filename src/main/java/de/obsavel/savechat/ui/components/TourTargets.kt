package de.obsavel.savechat.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.flow.MutableStateFlow

/** Global registry of in-app element bounds plus a restart trigger. */
object TourTargets {
    /**
     * A snapshot state map, so composables reading bounds recompose on change.
     */
    internal val bounds = mutableStateMapOf<String, Rect>()
    val restart = MutableStateFlow(false)
}
