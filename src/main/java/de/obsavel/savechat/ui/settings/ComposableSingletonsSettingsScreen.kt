package de.obsavel.savechat.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.core.ServiceLocator

import kotlinx.coroutines.launch

/**
 * Shared composable lambdas for the settings screen.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
  internal val `lambda$1042411327`: @Composable ColumnScope.() -> Unit = {
    BottomBarSettings()
  }

  /**
   * The switch shows true until the stored preference first emits. The write runs in a scope tied
   * to this composition, so leaving the screen can cancel a save still in progress.
   */
  internal val `lambda$2119488`: @Composable ColumnScope.() -> Unit = {
    val callSystemIntegration by ServiceLocator.prefs.callSystemIntegration.collectAsState(true)
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
      // The checked value comes from the preference flow, not from the click, so the switch
      // reflects what was actually saved.
      SwitchRow(
        "Wie normale Telefonanrufe",
        "Bluetooth-Headset und Auto k\u00F6nnen annehmen und auflegen, ein normaler Anruf h\u00E4lt SentChat. Bei Tonproblemen ausschalten.",
        callSystemIntegration,
        { on -> scope.launch { ServiceLocator.prefs.setCallSystemIntegration(on) } },
      )
    }
  }

  internal val `lambda$42471075`: @Composable RowScope.() -> Unit = {
    Text("Eigenes Bild")
  }

  internal val `lambda$790841638`: @Composable RowScope.() -> Unit = {
    Text("Standard")
  }

  internal val `lambda$_2083893122`: @Composable RowScope.() -> Unit = {
    Text("Entfernen")
  }

  internal val `lambda$_2081205212`: @Composable (String) -> Unit = { it ->
    SectionTitle(it)
  }

  internal val `lambda$1348727037`: @Composable (String) -> Unit = { it ->
    SectionTitle(it)
  }
}
