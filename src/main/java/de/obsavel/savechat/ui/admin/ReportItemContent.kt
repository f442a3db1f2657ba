package de.obsavel.savechat.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.obsavel.savechat.data.model.Report

// Item content for the report list: one ReportCard per report, with a remembered handled callback.
internal fun reportItemContent(
    items: List<Report>,
    vm: AdminViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val r = items[index]
    val onSetHandled = remember(vm, r) { { handled: Boolean -> vm.setHandled(r, handled) } }
    ReportCard(r, onSetHandled)
}
