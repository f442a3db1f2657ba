/*
 * Keeps two fixed composable labels for the invite settings as RowScope lambdas held in an object,
 * so each is built once and shared by all callers.
 */
package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable lambdas for the invite settings.
 */
internal object `ComposableSingletons$InviteSettingsKt` {
  /**
   * Only this label sets a font weight, so it draws in SemiBold while the other uses the default
   * weight.
   */
  internal val `lambda$_637374261`: @Composable RowScope.() -> Unit = {
    Text("Einladen", fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$_83780403`: @Composable RowScope.() -> Unit = {
    Text("Link kopieren")
  }
}
