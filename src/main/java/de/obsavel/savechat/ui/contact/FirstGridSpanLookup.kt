/*
 * Adapts a per-item span function to the grid's per-index form: index i picks items[i], and span
 * decides that item's span within the given scope.
 */
package de.obsavel.savechat.ui.contact

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** FOREIGN: androidx.compose.foundation.lazy.grid.LazyGridDslKt (source LazyGridDsl.kt) */
class FirstGridSpanLookup(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * An index outside items throws rather than yielding a default span.
   */
  override fun invoke(
    scope: LazyGridItemSpanScope,
    i: Int,
  ): GridItemSpan = span(scope, items[i])
}
