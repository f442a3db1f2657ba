/*
 * Shared Compose building blocks for the app's screens: a full-screen backdrop, a rounded card and
 * an empty-state placeholder. ScreenBackground stacks its layers in draw order: base colour, the
 * optional user image from the preferences flow, an accent gradient, and finally the caller's
 * content. EmptyState shows art in preference to an icon, then the title, then the first non-null
 * of its four alternative text parameters.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File

import coil.compose.AsyncImage

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Bildschirm-Hintergrund: Grundfarbe, darauf das eigene Hintergrundbild aus den Einstellungen
 * (gedämpft, damit Text lesbar bleibt) und ein sanfter Akzent-Schimmer oben und unten.
 */
@Composable
fun ScreenBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val c = SaveChatTheme.colors
    // remember keeps the same flow object across recompositions, so collectAsState does not
    // resubscribe each time; the initial null means no image is drawn until the preference emits.
    val image by remember { ServiceLocator.prefs.appBackground }.collectAsState(null)
    Box(modifier.fillMaxSize().background(c.background)) {
        // The preference holds a file path; Crop fills the screen without letterboxing, and alpha
        // 0.45 dims the picture under the text.
        image?.let { AsyncImage(File(it), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = 0.45f) }
        // Stops: glowTop at the top edge, fully transparent from 35% to 75% of the height,
        // glowBottom at the bottom edge, so the middle band shows the image or base colour
        // unchanged.
        Box(
            Modifier
                .matchParentSize()
                .background(Brush.verticalGradient(0f to c.glowTop, 0.35f to c.background.copy(alpha = 0f), 0.75f to c.background.copy(alpha = 0f), 1f to c.glowBottom)),
        )
        // Drawn last, so the content sits above the image and the gradient.
        content()
    }
}

/** Abgerundete Karte in der Oberflächenfarbe; der Inhalt bringt seinen Innenabstand selbst mit. */
@Composable
fun SurfaceCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background, so the fill follows the 20 dp rounded corners; no padding is
    // added here.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(SaveChatTheme.colors.surface),
        content = content,
    )
}

/**
 * Leerer Zustand: Illustration (oder Icon), Titel und ein erklärender Satz. Den Satz nennen die
 * Aufrufer message, text, subtitle oder hint.
 */
@Composable
fun EmptyState(
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
    art: EmptyArt? = null,
    icon: ImageVector? = null,
    text: String? = null,
    subtitle: String? = null,
    hint: String? = null,
) {
    val c = SaveChatTheme.colors
    Column(
        modifier.padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
    ) {
        // When both art and icon are given, only art is shown; with neither, the column starts
        // directly with the title.
        if (art != null) {
            EmptyIllustration(art)
            Spacer(Modifier.height(18.dp))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(48.dp), tint = c.accent)
            Spacer(Modifier.height(14.dp))
        }
        // The title is always shown; everything else is optional.
        Text(title, color = c.textPrimary, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        (message ?: text ?: subtitle ?: hint)?.let {
            // The first non-null of message, text, subtitle and hint is used, e.g. message null
            // and text "x" shows "x"; an empty string is not null and still takes the slot.
            Spacer(Modifier.height(6.dp))
            Text(it, color = c.textSecondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}
