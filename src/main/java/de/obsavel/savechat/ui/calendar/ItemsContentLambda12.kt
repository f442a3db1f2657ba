/*
 * Draws one ChatEvent row of a lazy list. It reads the event at the index, keeps a remembered
 * click callback that writes that event's id into the shared showing state, and hands both to
 * EventRow. Change flags for scope and index decide whether the body runs or the group is skipped.
 */
package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import de.obsavel.savechat.data.model.ChatEvent

class ItemsContentLambda12(
    internal val items: List<ChatEvent>,
    internal val showing: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty bits: skip the row when scope and index are unchanged.
        var dirty: Int
        // When bits 6 are clear the caller sent no verdict on scope, so the composer is asked: 4
        // marks it changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Example: with changed 0 and both inputs unchanged, dirty is 2 or 16 = 18, and 18 and
        // 0x93 is 18, not 146, so the first argument is true.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val event = items[index]
            composer.startReplaceGroup(813155833)
            sourceInformation(composer, "CN(e)*134@6794L18,134@6782L30:Calendar.kt#hbgh6q")
            sourceInformationMarkerStart(composer, 857515198, "CC(remember):Calendar.kt#9igjgp")
            val changedInstance = composer.changedInstance(event)
            var onOpen = composer.rememberedValue()
            // A new callback is built only for a different event instance or an empty slot, so
            // EventRow keeps getting the same lambda while the event stays.
            if (changedInstance || onOpen === Composer.Empty) {
                onOpen = { showing.value = event.id }
                composer.updateRememberedValue(onOpen)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            EventRow(event, onOpen as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
