/*
 * Holds prebuilt composable lambdas: two RowScope contents, one empty and one a remove label in
 * the error colour, plus a receiverless placeholder text.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsProfileHeader {
    /**
     * Draws nothing; it fills a RowScope slot that must be given but should show nothing.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {
    }
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Entfernen", color = MaterialTheme.colorScheme.error)
    }
    /**
     * It has no RowScope receiver, so it fits slots typed as a plain composable lambda.
     */
    internal val statusPlaceholder: @Composable () -> Unit = {
        Text(text = "z. B. Im Kino")
    }
}
