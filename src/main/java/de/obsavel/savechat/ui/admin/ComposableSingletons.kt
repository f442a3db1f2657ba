package de.obsavel.savechat.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * RowScope content, so these fit Row-based slots such as button labels.
 */
@Suppress("ktlint", "detekt")
internal object `ComposableSingletons$AdminScreenKt` {
    val `lambda$-1495402512`: @Composable RowScope.() -> Unit = {
        Text("Als erledigt markieren")
    }
    val `lambda$1565653940`: @Composable RowScope.() -> Unit = {
        Text("Wieder öffnen")
    }
}
