/*
 * Keeps composable lambdas as properties of one object, so each lambda is created once and can be
 * passed as a slot. The three RowScope lambdas can only be invoked where a RowScope receiver is
 * available, such as a Row-based content slot.
 */
package de.obsavel.savechat.ui.contact

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R

/**
 * Fixed content blocks of the contact screen: back icon, message button label
 * and the call / video call button icons.
 */
public object ComposableSingletons {
  /**
   * Unlike the other three, this one has no receiver, so it fits slots typed as a plain composable
   * lambda. Its white tint is fixed and does not come from the theme.
   */
  internal val backIcon:
      @Composable
      () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription =  "Zurück",
            tint = Color.White
        )
      }

  /**
   * The text is a literal rather than a string resource, so it stays the same in every device
   * locale.
   */
  internal val messageLabel:
      @Composable
      RowScope.() -> Unit = {
        Text(
            text = "Nachricht"
        )
      }

  /**
   * The drawable is resolved during composition through painterResource, and its 20 dp size equals
   * videoCallIcon's.
   */
  internal val callIcon:
      @Composable
      RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_call),
            contentDescription =  "Anrufen",
            modifier = Modifier.size(20.dp)
        )
      }

  internal val videoCallIcon:
      @Composable
      RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_videocall),
            contentDescription =  "Videoanruf",
            modifier = Modifier.size(20.dp)
        )
      }
}
