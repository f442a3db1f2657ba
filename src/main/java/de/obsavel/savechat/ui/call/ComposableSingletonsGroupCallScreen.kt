/*
 * Holds the group call screen's leave-call icon as one shared composable lambda in an object, so
 * every use passes the same instance.
 */
package de.obsavel.savechat.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R

/**
 * Singleton composable lambdas used by the group call screen.
 */
@Suppress("MagicNumber")
object ComposableSingletonsGroupCallScreen {
    /**
     * Uses the same ic_call_end drawable and 28 dp size as the one-to-one call screen, but has its
     * own accessibility label.
     */
    internal val `lambda$831488772`: @Composable (() -> Unit) = {
        Icon(
                painter = painterResource(id = R.drawable.ic_call_end),
            contentDescription = "Verlassen",
            modifier = Modifier.size(28.dp),
        )
    }
}
