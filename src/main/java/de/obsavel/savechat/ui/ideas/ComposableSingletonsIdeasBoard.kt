/*
 * Holds nine prebuilt composable lambdas for an ideas board. Each public field wraps one private
 * render function in a keyed composableLambdaInstance. The object creates it once when it is
 * initialised, so every read returns the same instance. Fields typed Function3 take a RowScope
 * receiver for slots whose content is row-scoped, and Function2 fields fill slots without a scope.
 * Every render function follows the same order: record source information, use the changed bits to
 * decide whether to run or skip, and bracket the Text call with optional trace events, or else
 * skip to the group end.
 */
package de.obsavel.savechat.ui.ideas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import de.obsavel.savechat.ui.components.dndRed

// region Lambdas
@Suppress("ktlint", "ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsIdeasBoard {

    /**
     * Wraps submitIdeaContent under key 671775154, the same number its trace event reports;
     * tracked is false, and the result is cast to Function3 because it is invoked with a RowScope
     * receiver, the Composer and the changed bits.
     */
    val `lambda$671775154`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 671775154,
        tracked = false,
        ComposableSingletonsIdeasBoard::submitIdeaContent,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same pattern for cancelTextButton; its key differs from the key of cancelTextButtonSecond,
     * so the two identical labels stay separate instances.
     */
    val `lambda$-2042984225`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -2042984225,
        tracked = false,
        ComposableSingletonsIdeasBoard::cancelTextButton,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2 variant with no scope receiver, wrapping shortAndSnappyText for a slot that takes
     * a plain composable.
     */
    val `lambda$1055849077`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1055849077,
        tracked = false,
        ComposableSingletonsIdeasBoard::shortAndSnappyText,
    ) as Function2<Composer, Int, Unit>

    /**
     * Wraps descriptionOptionalText the same way as the field above.
     */
    val `lambda$-1182305876`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1182305876,
        tracked = false,
        ComposableSingletonsIdeasBoard::descriptionOptionalText,
    ) as Function2<Composer, Int, Unit>

    /**
     * Row-scoped label wrapping withdrawRed; withdrawRedSecond renders the same text under its own
     * key.
     */
    val `lambda$1288414884`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1288414884,
        tracked = false,
        ComposableSingletonsIdeasBoard::withdrawRed,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Wraps messageHintText for a scope-free slot.
     */
    val `lambda$-1657479996`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1657479996,
        tracked = false,
        ComposableSingletonsIdeasBoard::messageHintText,
    ) as Function2<Composer, Int, Unit>

    /**
     * Second row-scoped instance of the red withdraw label, kept apart from the first by key
     * 1694124140.
     */
    val `lambda$1694124140`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1694124140,
        tracked = false,
        ComposableSingletonsIdeasBoard::withdrawRedSecond,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Second row-scoped cancel label, wrapping cancelTextButtonSecond.
     */
    val `lambda$601488938`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 601488938,
        tracked = false,
        ComposableSingletonsIdeasBoard::cancelTextButtonSecond,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Scope-free slot wrapping deleteMessageText, which draws its text in dndRed.
     */
    val `lambda$79742147`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 79742147,
        tracked = false,
        ComposableSingletonsIdeasBoard::deleteMessageText,
    ) as Function2<Composer, Int, Unit>

    /**
     * Row-scoped render function: the mask 0b0001_0001 keeps bit 0 and bit 4 of changed, and
     * execution is requested unless only bit 4 of those two is set. For example, changed =
     * 0b1_0000 masks to 0b1_0000, which equals the skip pattern, so shouldExecute gets false and a
     * clear bit 0. With changed = 0b1_0001 the result differs, so the body runs.
     */
    private fun submitIdeaContent(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C126@5541L57:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 0b0001)) {
            if (isTraceInProgress())
                // Trace events are emitted only while a trace is in progress; the key and changed
                // bits identify this call, and the end call after Text closes this start.
                traceEventStart(
                    671775154,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$671775154.<anonymous> (IdeasBoard.kt:126)",
                )
            Text(
                "Idee einreichen",
                fontWeight = FontWeight.SemiBold,
            )
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // When shouldExecute returns false, the composer jumps past this group and keeps what
            // the previous composition emitted for it.
            composer.skipToGroupEnd()
        }
    }

    /**
     * Scope-free variant: the mask is 0b0011 and the skip pattern is 0b0010. Tracing changed = 2
     * gives 2 and 3 = 2, so shouldExecute receives false with flag 0 and may skip. With changed =
     * 3 the result is 3, which differs, so the text is emitted. Bit 0 is passed as the flags
     * argument in both cases.
     */
    private fun shortAndSnappyText(composer: Composer, changed: Int) {
        sourceInformation(composer, "C234@10621L24:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    1055849077,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$1055849077.<anonymous> (IdeasBoard.kt:234)",
                )
            Text("Kurz und knackig")
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Same gating as shortAndSnappyText, emitting the optional-description label.
     */
    private fun descriptionOptionalText(composer: Composer, changed: Int) {
        sourceInformation(composer, "C238@10863L31:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    -1182305876,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$-1182305876.<anonymous> (IdeasBoard.kt:238)",
                )
            Text("Beschreibung (optional)")
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Row-scoped cancel label using the same bit-4 skip test as submitIdeaContent.
     */
    private fun cancelTextButton(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C257@11956L17:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    -2042984225,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$-2042984225.<anonymous> (IdeasBoard.kt:257)",
                )
            Text("Abbrechen")
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Row-scoped withdraw label drawn in the imported colour dndRed; its gating matches
     * submitIdeaContent.
     */
    private fun withdrawRed(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C305@14414L69:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    1288414884,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$1288414884.<anonymous> (IdeasBoard.kt:305)",
                )
            Text("Zurückziehen", color = dndRed)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Scope-free hint label, gated with the 0b0011 mask like shortAndSnappyText.
     */
    private fun messageHintText(composer: Composer, changed: Int) {
        sourceInformation(composer, "C364@18090L31:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    -1657479996,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$-1657479996.<anonymous> (IdeasBoard.kt:364)",
                )
            Text("Nachricht an das Team …")
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Same body as withdrawRed except for its trace key, so either field renders the same label.
     */
    private fun withdrawRedSecond(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C398@19859L69:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    1694124140,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$1694124140.<anonymous> (IdeasBoard.kt:398)",
                )
            Text("Zurückziehen", color = dndRed)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Same body as cancelTextButton apart from its trace key.
     */
    private fun cancelTextButtonSecond(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C400@20018L17:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute((changed and 0b0001_0001) != 0b0001_0000, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    601488938,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$601488938.<anonymous> (IdeasBoard.kt:400)",
                )
            Text("Abbrechen")
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Scope-free label in dndRed, using the 0b0011 skip test.
     */
    private fun deleteMessageText(composer: Composer, changed: Int) {
        sourceInformation(composer, "C456@22914L74:IdeasBoard.kt#xqufiw")
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress())
                traceEventStart(
                    79742147,
                    changed,
                    -1,
                    "de.obsavel.savechat.ui.ideas.ComposableSingletons\$IdeasBoardKt.lambda\$79742147.<anonymous> (IdeasBoard.kt:456)",
                )
            Text("Nachricht löschen", color = dndRed)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
// endregion
