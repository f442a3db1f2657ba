package de.obsavel.savechat.testing

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Reads and drives what Compose shows, as a person would, without Compose's ui-test: it walks this
 * test's windows (activity and dialogs) for [ViewRootForTest], reads the merged semantics nodes,
 * clicks and types through their semantics actions, and runs the paused main looper frame by frame.
 * [show] composes with its own recomposer and frame clock, driven by [idle]: Compose's window
 * recomposer binds once per JVM to a choreographer that Robolectric replaces for every test.
 */
object ComposeScreen {
    private val clock = BroadcastFrameClock()
    private var frameTime = 0L
    private var recomposing: Job? = null

    /** Shows [content] in a new activity (its own view models) and runs its first frames. */
    fun show(content: @Composable () -> Unit): ComponentActivity {
        recomposing?.cancel()
        val recomposer = Recomposer(Dispatchers.Main + clock)
        recomposing = CoroutineScope(Dispatchers.Main + clock).launch { recomposer.runRecomposeAndApplyChanges() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(recomposer, content)
        idle()
        return activity
    }

    /** Runs [frames] frames of 16 ms: state written outside composition, the frame clock, the main looper. */
    fun idle(frames: Int = 10) = repeat(frames) {
        Snapshot.sendApplyNotifications()
        frameTime += 16_000_000L
        clock.sendFrame(frameTime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Compose lays out on draw, which Robolectric does not run: lazy lists compose their items
        // only when measured.
        views().flatMap { roots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    /** All merged semantics nodes of the Compose roots in this test's windows (earlier tests' stay open). */
    fun nodes(): List<SemanticsNode> = views().flatMap { roots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun views() = WindowManagerGlobal.getInstance().windowViews
        .filter { it.context.applicationContext === ApplicationProvider.getApplicationContext<Context>() }

    /** The texts on screen: text, text field contents and content descriptions, in tree order. */
    fun texts(): List<String> = nodes().flatMap { textsOf(it) }

    /** The first node showing [text], preferring one that offers [action]; fails naming what is shown. */
    fun node(text: String, action: SemanticsPropertyKey<*>? = null): SemanticsNode {
        val hits = nodes().filter { text in textsOf(it) }
        return hits.firstOrNull { action == null || action in it.config } ?: hits.firstOrNull()
            ?: throw AssertionError("\"$text\" is not on screen; shown: ${texts()}")
    }

    fun shows(text: String) = nodes().any { text in textsOf(it) }

    /** Taps the node showing [text] (a button's label, a field's label, an icon's description). */
    fun click(text: String) {
        node(text, SemanticsActions.OnClick).config.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
            ?: throw AssertionError("\"$text\" cannot be clicked")
        idle()
    }

    /** Taps the last node showing [text], such as a dialog's button over a row of the same name. */
    fun clickLast(text: String) {
        nodes().lastOrNull { text in textsOf(it) && SemanticsActions.OnClick in it.config }
            ?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: throw AssertionError("\"$text\" cannot be clicked")
        idle()
    }

    /** Long-presses the node showing [text], as for a row's menu. */
    fun longClick(text: String) {
        node(text, SemanticsActions.OnLongClick).config.getOrNull(SemanticsActions.OnLongClick)?.action?.invoke()
            ?: throw AssertionError("\"$text\" cannot be long-pressed")
        idle()
    }

    /** Replaces the text of the field labelled [label] with [value]. */
    fun type(label: String, value: String) {
        node(label, SemanticsActions.SetText).config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(value))
            ?: throw AssertionError("\"$label\" takes no text")
        idle()
    }

    /** Runs frames until [condition] holds (work on other threads, such as server calls, takes real time). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; shown: ${texts()}")
            idle(1)
            Thread.sleep(5)
        }
    }

    /** Runs frames until [text] is shown. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): SemanticsNode {
        waitUntil(timeoutMs) { shows(text) }
        return node(text)
    }

    private fun textsOf(node: SemanticsNode): List<String> = with(node.config) {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
