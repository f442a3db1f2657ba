/*
 * Holds three prebuilt RowScope lambdas that render fixed German button labels. As vals of an
 * object, each lambda is created once and the same instance is handed out on every access.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBirthday {
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Speichern")
    }
    /**
     * The colour is read from MaterialTheme during composition, so it follows the active theme's
     * error colour.
     */
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Entfernen", color = MaterialTheme.colorScheme.error)
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen")
    }
}
