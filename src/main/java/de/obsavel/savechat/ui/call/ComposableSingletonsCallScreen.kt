/*
 * Holds the call screen's composable lambdas as single shared instances in an object, so each use
 * passes the same lambda rather than building a new one on every recomposition. Each lambda draws
 * one fixed piece of the screen: a gradient overlay that darkens the edges, a line of status text
 * and the hang-up icon.
 */
package de.obsavel.savechat.ui.call

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R

/**
 * Singleton composable lambdas used by the call screen.
 */
@Suppress("MagicNumber")
object ComposableSingletonsCallScreen {
    /**
     * Full-size overlay that darkens the top and bottom edges.
     */
    internal val `lambda$1143658804`: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = *arrayOf(
                            0.0f to Color.Black.copy(alpha = 0.55f),
                            0.18f to Color.Transparent,
                            0.70f to Color.Transparent,
                            1.0f to Color.Black.copy(alpha = 0.65f),
                        )
                    ),
                )
        )
    }

    /**
     * Content for an animated text slot. It shows whichever string it is given in white at 80
     * percent alpha with the theme's bodyLarge style, so each new value passed in is what appears
     * on screen.
     */
    internal val `lambda$419729490`: @Composable (AnimatedContentScope.(String) -> Unit) =
        {
            Text(
                    text = it,
                color = Color.White.copy(alpha = 0.80f),
            style = MaterialTheme.typography.bodyLarge,
            )
        }

    /**
     * Hang-up icon at 28 dp, drawn from the ic_call_end drawable. The contentDescription is the
     * label that accessibility services read, so changing it changes what screen readers announce.
     */
    internal val `lambda$1960149429`: @Composable (() -> Unit) = {
        Icon(
                painter = painterResource(id = R.drawable.ic_call_end),
            contentDescription = "Auflegen",
            modifier = Modifier.size(28.dp),
        )
    }
}
