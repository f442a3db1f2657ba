/*
 * Holds fixed pieces of Compose UI, namely button labels, a typing indicator, a delete icon and
 * send icons, as lambda values of one object, so each is a single instance created once with the
 * object. The receiver type shows where each value fits: RowScope lambdas suit Row-based slots
 * such as button content, the LazyItemScope one fits a lazy list item, and plain ones fit icon or
 * text slots. Error colours come from MaterialTheme, so they follow whatever theme is active where
 * the lambda is invoked.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R

internal object `ComposableSingletons$ChatScreenKt` {
    internal val `lambda$628631808`: @Composable (RowScope.() -> Unit) =
        { Text(
            text = "Beitreten",
            color = Color.White
        ) }

    /**
     * Renders TypingBubble as a list item; the LazyItemScope receiver means it can only be invoked
     * inside a lazy list's item content.
     */
    internal val `lambda$-1634614090`: @Composable (LazyItemScope.() -> Unit) =
        { TypingBubble() }

    internal val `lambda$-599169553`: @Composable (() -> Unit) =
        { Text(
            text = "Löschen",
            color = MaterialTheme.colorScheme.error
        ) }

    internal val `lambda$-204845684`: @Composable (() -> Unit) =
        { Icon(
            painter = painterResource(R.drawable.ic_delete),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        ) }

    internal val `lambda$547766458`: @Composable (() -> Unit) =
        { Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Sprachnachricht senden"
        ) }

    /**
     * Draws the same icon with the same description as the value above, yet it is a separate
     * lambda instance, so the two never compare equal.
     */
    internal val `lambda$1440026653`: @Composable (() -> Unit) =
        { Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Sprachnachricht senden"
        ) }

    internal val `lambda$-843724047`: @Composable (RowScope.() -> Unit) =
        { Text(text = "Weiter") }

    internal val `lambda$-480257549`: @Composable (RowScope.() -> Unit) =
        { Text(text = "Abbrechen") }
}
