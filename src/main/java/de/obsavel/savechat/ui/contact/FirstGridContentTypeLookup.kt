/*
 * Turns a per-item contentType function into a per-index one; for example, index 3 yields
 * contentType(items[3]).
 */
package de.obsavel.savechat.ui.contact

/** FOREIGN: androidx.compose.foundation.lazy.grid.LazyGridDslKt (source LazyGridDsl.kt) */
class FirstGridContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
