package de.obsavel.savechat.ui.settings

import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.obsavel.savechat.testing.ComposeScreen

/**
 * Taps an enabled node showing [text]: the first, or with [last] the newest window's (a dialog that
 * repeats a label of the screen under it, such as "Abmelden" or "Zurück"), or the [nth].
 */
internal fun clickEnabled(text: String, last: Boolean = false, nth: Int = 0) {
    val hits = ComposeScreen.nodes().filter {
        text in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() &&
            it.config.getOrNull(SemanticsProperties.Disabled) == null && it.config.getOrNull(SemanticsActions.OnClick) != null
    }
    val hit = if (last) hits.lastOrNull() else hits.getOrNull(nth)
    hit ?: throw AssertionError("no enabled \"$text\"; shown: ${ComposeScreen.texts()}")
    hit.config[SemanticsActions.OnClick].action!!.invoke()
    ComposeScreen.idle()
}

/** Presses the node showing [text] long. */
internal fun longClick(text: String) {
    val action: AccessibilityAction<() -> Boolean>? = ComposeScreen.node(text, SemanticsActions.OnLongClick).config.getOrNull(SemanticsActions.OnLongClick)
    action?.action?.invoke() ?: throw AssertionError("\"$text\" takes no long press")
    ComposeScreen.idle()
}
