/*
 * Draws a decorative empty-state picture: a faint radial glow, three small dots, a tilted side
 * card and a gradient main card, each card showing a drawable taken from EmptyArt. Every dimension
 * is a fraction of size, except the dots, which keep fixed dp offsets and sizes. Two infinite
 * animations move the cards vertically, and the values are read only inside graphicsLayer blocks.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Zwei übereinander gestapelte Icons + dezente Akzentpunkte. Langsam animiert. */
@Composable
fun EmptyIllustration(art: EmptyArt, size: Int = 140) {
    val c = SaveChatTheme.colors
    val tint = art.tint

    // Both floats below come from one transition, so they start together and stop when this
    // composable leaves the composition.
    val transition = rememberInfiniteTransition(label = "emptyArt")
    // Different periods (2600 vs 3100 ms) keep the two cards drifting out of step; Reverse swings
    // each value back and forth instead of jumping.
    val bob by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "float")
    // Runs 1 to 0, so the side card starts fully shifted while the main card starts at rest.
    val sway by transition.animateFloat(1f, 0f, infiniteRepeatable(tween(3100, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "floatSide")

    // With the default size of 140, the side card is 47.6 dp, shifted 33.6 dp right and 22.4 dp
    // up. The main card is 70 dp, and the icons are 23.8 dp and 33.6 dp.
    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        // weicher Hintergrund-Schimmer
        Box(
            Modifier
                .fillMaxSize(0.92f)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(tint.copy(alpha = 0.28f), tint.copy(alpha = 0.04f))))
        )

        // Akzentpunkte
        Box(Modifier.align(Alignment.TopStart).offset(14.dp, 18.dp).size(10.dp).clip(CircleShape).background(tint.copy(alpha = 0.5f)))
        // Negative offsets pull the dot inward from its corner.
        Box(Modifier.align(Alignment.BottomEnd).offset((-8).dp, (-22).dp).size(7.dp).clip(CircleShape).background(c.accent.copy(alpha = 0.6f)))
        Box(Modifier.align(Alignment.TopEnd).offset((-20).dp, 10.dp).size(5.dp).clip(CircleShape).background(tint.copy(alpha = 0.7f)))

        // Nebenkarte (verdreht dahinter)
        val cardSize = (size * 0.34f).dp
        // Declared before the main card, so the main card draws over it.
        Box(
            Modifier
                .align(Alignment.Center)
                .offset((size * 0.24f).dp, (-size * 0.16f).dp)
                .graphicsLayer { rotationZ = 12f; translationY = sway * 6.dp.toPx() }
                .size(cardSize)
                .shadow(6.dp, RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(c.surfaceElevated)
                .border(1.dp, c.outline, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // art.side is used as a drawable resource id, drawn at 85 % of the tint.
            Icon(painterResource(art.side), null, Modifier.size((size * 0.17f).dp), tint.copy(alpha = 0.85f))
        }

        // Hauptkarte (vorn)
        val mainSize = (size * 0.5f).dp
        // The main card has no offset and is centred by the Box's contentAlignment. It moves up by
        // up to 8 dp and stays tilted by -6 degrees.
        Box(
            Modifier
                .graphicsLayer { translationY = -bob * 8.dp.toPx(); rotationZ = -6f }
                .size(mainSize)
                .shadow(14.dp, RoundedCornerShape(22.dp), ambientColor = tint, spotColor = tint)
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.linearGradient(listOf(tint, tint.copy(alpha = 0.72f)))),
            contentAlignment = Alignment.Center,
        ) {
            // art.main is likewise a drawable resource, tinted white so it stands out on the tint
            // gradient.
            Icon(painterResource(art.main), null, Modifier.size((size * 0.24f).dp), Color.White)
        }
    }
}
