package de.obsavel.savechat.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The colour is fixed to white here instead of following the theme.
 */
internal val imageCropperCancelLabel: @Composable RowScope.() -> Unit =
    { Text("Abbrechen", color = Color.White) }
