/*
 * Keeps two fixed RowScope text lambdas for the platform settings in an object, so each is created
 * once and reused on every call without taking any parameters.
 */
package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the platform settings.
 */
internal object `ComposableSingletons$PlatformSettingsKt` {
  internal val `lambda$_1142261295`: @Composable RowScope.() -> Unit = {
    Text("Alles leeren")
  }

  internal val `lambda$1046473744`: @Composable RowScope.() -> Unit = {
    Text("Leeren")
  }
}
