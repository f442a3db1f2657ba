/*
 * Holds one white close icon as a single lambda instance on an object, ready to be passed wherever
 * icon content is expected.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$ViewOnceViewerKt` {
    internal val `lambda$1706876620`: @Composable (() -> Unit) =
        { Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Schließen",
            tint = Color.White
        ) }
}
