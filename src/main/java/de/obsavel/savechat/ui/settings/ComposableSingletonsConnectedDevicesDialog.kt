/*
 * Holds the dialog's fixed German text labels as composable lambdas stored once in an object, so
 * every caller reuses the same instance instead of building a new one.
 */
package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the connected devices dialog.
 */
internal object `ComposableSingletons$ConnectedDevicesDialogKt` {
  internal val `lambda$7417456`: @Composable RowScope.() -> Unit = {
    Text("Schlie\u00DFen")
  }

  internal val `lambda$_422240850`: @Composable RowScope.() -> Unit = {
    Text("Aktualisieren")
  }

  /**
   * Unlike the other three, this lambda has no RowScope receiver, so it fits a plain composable
   * slot rather than a row content slot.
   */
  internal val `lambda$_297085111`: @Composable () -> Unit = {
    Text("Angemeldete Ger\u00E4te")
  }

  internal val `lambda$_1095853872`: @Composable RowScope.() -> Unit = {
    Text("Abmelden")
  }
}
