/*
 * Keeps reusable composable lambdas in an object, so every caller gets the same instance rather
 * than a new lambda each time.
 */
package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer

internal object ComposableSingletonsCalendarKt {
    /**
     * The LazyItemScope receiver means this only fits where a lazy list item body is expected; it
     * adds 24 dp of vertical space.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The RowScope receiver suits row-based content slots such as button labels.
     */
    val absagenText: @Composable RowScope.() -> Unit = {
        Text("Termin absagen", color = MaterialTheme.colorScheme.error)
    }

    val okText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val abbrechenText: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
}
