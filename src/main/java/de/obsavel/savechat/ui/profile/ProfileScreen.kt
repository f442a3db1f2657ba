package de.obsavel.savechat.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * AutoMirrored flips the arrow in right-to-left layouts. "Zurück" is the content description for
 * accessibility services.
 */
internal val profileBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = Color.White)
}

internal val profileRemoveLabel: @Composable RowScope.() -> Unit = { Text("Entfernen") }
