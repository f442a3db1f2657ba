/*
 * Runs a guided tour as a full-screen overlay over the app. UI elements opt in through a modifier
 * that writes their window bounds into the shared TourTargets map under a string key. The overlay
 * looks up the current step's target in that map and cuts a padded, animated hole into a dimmed
 * layer. A card sits above or below that hole. The step index is kept in saveable state. The Next
 * button, a tap inside the hole and the system back button all move that index, and onFinish is
 * called at either end. If a target has not been laid out yet, the hole collapses to the centre
 * and the card is centred.
 */
package de.obsavel.savechat.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Meldet die Fenster-Bounds dieses Elements unter [key] bei [TourTargets] an,
 * damit die Tour es hervorheben kann. Verlaesst das Element die Komposition,
 * wird der Eintrag wieder entfernt.
 */
fun Modifier.tourTarget(key: String): Modifier = composed {
    // Keyed on the key, so when the key changes the old entry is removed before the new one is
    // written. When the element leaves composition, its entry disappears and its step falls back
    // to the centred card.
    DisposableEffect(key) {
        onDispose { TourTargets.bounds.remove(key) }
    }
    // Runs after every layout or position change, so scrolling or resizing keeps the stored bounds
    // current for the overlay to read.
    onGloballyPositioned { coordinates ->
        TourTargets.bounds[key] = coordinates.boundsInWindow()
    }
}

/**
 * Die gefuehrte App-Tour als Vollbild-Overlay: Der Screen wird abgedunkelt, um
 * das Ziel des aktuellen Schritts wird ein Loch ausgeschnitten und daneben ein
 * Kaertchen gezeigt.
 *
 * [onFinish] erhaelt `true`, wenn die Tour uebersprungen wurde, und `false`,
 * wenn der letzte Schritt abgeschlossen wurde.
 */
@Composable
fun AppTour(
    steps: List<TourStep>,
    onFinish: (skipped: Boolean) -> Unit,
) {
    // Returns without drawing and without calling onFinish. Without this guard, coerceIn(0, -1)
    // below would throw on an empty list.
    if (steps.isEmpty()) return

    val colors = SaveChatTheme.colors
    val density = LocalDensity.current
    // rememberSaveable keeps the current step across configuration changes.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Clamped because a restored index may exceed a shorter list. For example, a saved index 5
    // with 3 steps shows step 2.
    val step = steps[index.coerceIn(0, steps.lastIndex)]

    // Bei jedem Schrittwechsel die show-Aktion des Schritts ausfuehren.
    LaunchedEffect(index) { step.show() }

    // On the last step this finishes with false instead of incrementing, so next never pushes the
    // index past lastIndex.
    val next: () -> Unit = { if (index < steps.lastIndex) index++ else onFinish(false) }
    // Does nothing on the first step.
    val back: () -> Unit = { if (index > 0) index-- }
    // Intercepts system back while the tour is shown: it steps back, and on the first step it
    // skips the tour with onFinish(true).
    BackHandler {
        if (index > 0) back() else onFinish(true)
    }

    // Koordinaten des Overlays selbst: Die Ziel-Bounds kommen in absoluten
    // Fenster-Koordinaten, die Maske wird aber relativ zum Overlay gezeichnet.
    var containerOrigin by remember { mutableStateOf(Offset.Zero) }
    // Both values stay zero until the overlay's first layout. Before that, right and bottom clamp
    // to -2f, which gives a hole with negative width, and the canvas then draws no cut-out.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // Converted to pixels once per composition so the hole grows by the same margin on every side.
    val padding = with(density) { HOLE_PADDING_DP.dp.toPx() }

    // Null when the step has no target or its element has not registered bounds yet.
    val rawBounds = step.target?.let { TourTargets.bounds[it] }
    // Converts window coordinates to overlay coordinates. For example, an overlay at window y=24
    // and a target top of 100 give a local top of 76.
    val localBounds = rawBounds?.translate(-containerOrigin)
    // Grows the target by the padding but keeps each edge at least 2 px inside the overlay. At
    // density 2 the padding is 12 px, so a target left of 5 gives 5-12 = -7, which clamps to 2.
    val hole = localBounds?.let { rect ->
        Rect(
            left = (rect.left - padding).coerceAtLeast(2f),
            top = (rect.top - padding).coerceAtLeast(2f),
            right = (rect.right + padding).coerceAtMost(containerSize.width - 2f),
            bottom = (rect.bottom + padding).coerceAtMost(containerSize.height - 2f)
        )
    }

    // Ohne Ziel schrumpft das Loch auf einen Punkt in der Mitte des Overlays.
    val targetRect = hole ?: Rect(
        center = Offset(containerSize.width / 2f, containerSize.height / 2f),
        radius = 0f
    )
    // Animates all four edges over 380 ms, so the hole slides from one target to the next, or
    // shrinks to the centre point for steps without a target.
    val animatedRect by animateValueAsState(
        targetRect,
        Rect.VectorConverter,
        animationSpec = tween(380),
        label = "tourHole"
    )

    // Pulsierender Rand um das Loch.
    val pulse by rememberInfiniteTransition(label = "tourPulse").animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "tourPulseAlpha"
    )

    // The canvas is drawn first and the card layer second, so the card always sits above the
    // dimmed mask.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                containerOrigin = coordinates.positionInWindow()
                // Writing these states triggers recomposition, so the hole is recomputed with the
                // real origin and size.
                containerSize = coordinates.size
            }
            // Das Overlay faengt Taps ab; ein Tap ins Loch schaltet zum
            // naechsten Schritt weiter.
            .pointerInput(hole) {
                // Restarts whenever hole changes so the handler tests the current rectangle. It
                // checks hole, not the animated rect, so during the slide the tappable area is
                // already the new target. Taps elsewhere do nothing here.
                detectTapGestures { offset ->
                    if (hole != null && hole.contains(offset)) next()
                }
            }
    ) {
        // Abdunkelnde Maske; das Loch wird per BlendMode.Clear ausgeschnitten,
        // wofuer die Offscreen-Compositing-Strategie noetig ist.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        ) {
            // Dims the whole overlay at 72 % black before the hole is erased.
            drawRect(color = Color.Black.copy(alpha = 0.72f))
            // The 1 px threshold skips the cut-out and the border when the hole is a zero-radius
            // centre point or a negative-width pre-layout rect.
            if (animatedRect.width > 1f) {
                val radius = 16.dp.toPx()
                // BlendMode.Clear erases the dimmed pixels inside the rounded rect in the
                // offscreen layer; the fill colour does not affect the result.
                drawRoundRect(
                    color = Color.Black,
                    topLeft = animatedRect.topLeft,
                    size = animatedRect.size,
                    cornerRadius = CornerRadius(radius, radius),
                    blendMode = BlendMode.Clear
                )
                // Drawn after the clear so the border lies on the hole's edge. Its alpha cycles
                // between 0.35 and 1 every 900 ms, reversing each time.
                drawRoundRect(
                    color = colors.accent.copy(alpha = pulse),
                    topLeft = animatedRect.topLeft,
                    size = animatedRect.size,
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(width = 2.dp.toPx())
                )
            }
        }

        // Keyed on the index so each step change cross-fades the cards. During the fade, the
        // outgoing card receives its own old index.
        AnimatedContent(
            targetState = index,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(tween(220)) togetherWith fadeOut(tween(160))
            },
            label = "tourCard"
        ) { currentIndex ->
            val currentStep = steps[currentIndex.coerceIn(0, steps.lastIndex)]
            // Uses the stored bounds, not the animated rect, so the card appears at its final
            // position while the hole is still sliding.
            val currentLocal = currentStep.target?.let { TourTargets.bounds[it] }?.translate(-containerOrigin)

            // Alignment happens inside the system bar insets, which is why the inset heights are
            // subtracted from the offsets below.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(horizontal = 18.dp)
            ) {
                // Liegt das Ziel in der unteren Haelfte, sitzt das Kaertchen
                // darueber, sonst darunter.
                val cardModifier = when {
                    // Steps without registered bounds get a centred card.
                    currentLocal == null -> Modifier.align(Alignment.Center)
                    // For a target in the lower half, the card is lifted 16 dp above the target's
                    // top. For example, height 2000 px, top 1500 px, density 2 and a 48 px bottom
                    // inset give 250 - 24 + 16 = 242 dp of bottom padding.
                    currentLocal.center.y > containerSize.height / 2f -> Modifier
                        .align(Alignment.BottomCenter)
                        .padding(
                            bottom = (with(density) { (containerSize.height - currentLocal.top).toDp() } -
                                with(density) {
                                    WindowInsets.systemBars.getBottom(density).toDp()
                                } + 16.dp).coerceAtLeast(0.dp)
                        )
                    else -> Modifier
                        .align(Alignment.TopCenter)
                        .padding(
                            top = (with(density) { currentLocal.bottom.toDp() } -
                                with(density) {
                                    // The card sits 16 dp below the target's bottom, less the top
                                    // inset. The result is coerced to at least 0 dp, so a target
                                    // hidden under the status bar still leaves the card at the
                                    // top.
                                    WindowInsets.systemBars.getTop(density).toDp()
                                } + 16.dp).coerceAtLeast(0.dp)
                        )
                }
                // The card shares the same next and back lambdas as the hole tap and the back
                // handler, so every path changes the same index.
                TourCard(
                    step = currentStep,
                    index = currentIndex,
                    count = steps.size,
                    modifier = cardModifier,
                    onSkip = { onFinish(true) },
                    onBack = back,
                    onNext = next
                )
            }
        }
    }
}

/**
 * Stateless card: index and count alone decide the counter, the progress dots, the visible buttons
 * and the main button's label.
 */
@Composable
private fun TourCard(
    step: TourStep,
    index: Int,
    count: Int,
    modifier: Modifier,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val colors = SaveChatTheme.colors
    val isFirst = index == 0
    // With a single step, isFirst and isLast are both true.
    val isLast = index == count - 1
    Column(
        modifier = modifier
            .widthIn(max = 440.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(colors.surfaceElevated)
            .border(1.dp, colors.outline, RoundedCornerShape(24.dp))
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is optional, and the spacer is only added together with it.
            step.icon?.let { icon ->
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = colors.accent
                    )
                }
                Spacer(Modifier.width(12.dp))
            }
            // The title takes the remaining width, so the counter stays at the right edge.
            Text(
                text = step.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
            // Shows the position starting at 1; index 2 of 5 reads "3/5".
            Text(
                text = "${index + 1}/$count",
                style = MaterialTheme.typography.labelMedium,
                color = colors.textSecondary
            )
        }

        Spacer(Modifier.height(10.dp))

        Text(
            text = step.body,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textSecondary
        )

        Spacer(Modifier.height(16.dp))

        // Fortschrittspunkte: zeigen, wo man in der Tour steht.
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // The current dot is 18 dp wide, and every dot up to it uses the accent colour. At
            // index 1 of 4, dots 0 and 1 are accent and dots 2 and 3 use the outline colour.
            repeat(count) { dot ->
                Box(
                    modifier = Modifier
                        .height(6.dp)
                        .width(if (dot == index) 18.dp else 6.dp)
                        .clip(CircleShape)
                        .background(if (dot <= index) colors.accent else colors.outline)
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Hidden on the last step, where the main button already finishes the tour.
            if (!isLast) {
                TextButton(onClick = onSkip) {
                    Text("Überspringen", color = colors.textSecondary)
                }
            }
            // Pushes Back and the main button to the right edge.
            Spacer(Modifier.weight(1f))
            // Shown only after the first step, matching back's no-op at index 0.
            if (index > 0) {
                TextButton(onClick = onBack) {
                    Text("Zurück", color = colors.accent)
                }
            }
            // Calls next, which finishes the tour with false on the last step.
            Button(
                onClick = onNext,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                    contentColor = Color.White
                )
            ) {
                Text(
                    when {
                        // Checked before isFirst, so a single-step tour shows the finishing label.
                        isLast -> "Los geht's"
                        isFirst -> "Tour starten"
                        else -> "Weiter"
                    }
                )
            }
        }
    }
}

/** Wie viel Luft um das hervorgehobene Element (in dp). */
private const val HOLE_PADDING_DP = 6
