/*
 * Fills the available space with an empty-state placeholder saying in German that there are no
 * calls yet.
 */
package de.obsavel.savechat.ui.misc

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.obsavel.savechat.ui.components.EmptyState

@Composable
fun CallsScreen() {
    EmptyState(
        title = "Noch keine Anrufe",
        subtitle = "Sprach- und Videoanrufe kommen in einem späteren Schritt dazu.",
        modifier = Modifier.fillMaxSize()
    )
}
