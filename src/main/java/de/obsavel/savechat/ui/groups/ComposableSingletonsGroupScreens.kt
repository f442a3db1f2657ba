package de.obsavel.savechat.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
  * Holds single instances of the Compose lambdas used by the group screens so
  * that Compose can reuse them across invocations of the composables.
  */
internal object ComposableSingletonsGroupScreens {
  /**
   * Error-coloured "Verlassen" button label.
   */
  internal val `lambda-1467607103`: @Composable RowScope.() -> Unit = {
    Text("Verlassen", color = MaterialTheme.colorScheme.error)
  }
  /**
   * Error-coloured "Gruppe verlassen" button label in the title-medium style.
   */
  internal val `lambda-1531779069`: @Composable RowScope.() -> Unit = {
    Text(
      "Gruppe verlassen",
      color = MaterialTheme.colorScheme.error,
      style = MaterialTheme.typography.titleMedium
    )
  }
  /**
   * Error-coloured "Aus der Gruppe entfernen" label.
   */
  internal val `lambda1471901098`: @Composable () -> Unit = {
    Text("Aus der Gruppe entfernen", color = MaterialTheme.colorScheme.error)
  }
  /**
   * Error-coloured "Ausschalten" button label.
   */
  internal val `lambda-1101621616`: @Composable RowScope.() -> Unit = {
    Text("Ausschalten", color = MaterialTheme.colorScheme.error)
  }
}
