/*
 * Holds the fixed icons and label for a photo-editing bar as single lambda instances on one
 * object: a close icon, an undo icon and a "Fertig" label, each drawn in white.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import de.obsavel.savechat.R

internal object `ComposableSingletons$PhotoEditorKt` {
    internal val `lambda$-2135447594`: @Composable (() -> Unit) =
        { Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Abbrechen",
            tint = Color.White
        ) }

    /**
     * Loads its icon from a drawable resource rather than the Icons set, so R.drawable.ic_undo
     * must exist in the app's resources.
     */
    internal val `lambda$-1503593679`: @Composable (() -> Unit) =
        { Icon(
            painter = painterResource(R.drawable.ic_undo),
            contentDescription = "Rückgängig",
            tint = Color.White
        ) }

    internal val `lambda$1209076880`: @Composable (RowScope.() -> Unit) =
        { Text(
            text = "Fertig",
            color = Color.White
        ) }
}
