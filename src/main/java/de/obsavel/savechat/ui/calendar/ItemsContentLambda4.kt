/*
 * Draws one User row of a lazy list by passing the user at the index and the current selected date
 * to BirthdayRow. Reading selected.value during composition ties the row to that state, so a new
 * date recomposes it. Change flags for scope and index decide whether the body runs or the group
 * is skipped.
 */
package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import de.obsavel.savechat.data.model.User
import java.time.LocalDate

class ItemsContentLambda4(
    internal val items: List<User>,
    internal val selected: MutableState<LocalDate>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty bits: skip the row when scope and index are unchanged.
        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        // Index gets 32 when the composer reports a new value and 16 when it matches the last one.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws IndexOutOfBoundsException when index lies outside items.
            val user = items[index]
            composer.startReplaceGroup(959245776)
            sourceInformation(composer, "CN(f)*120@5963L24:Calendar.kt#hbgh6q")
            BirthdayRow(user, selected.value, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves the earlier BirthdayRow output in place.
            composer.skipToGroupEnd()
        }
    }
}
