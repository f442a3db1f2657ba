/*
 * Gives the second grid a per-index content type, computed as contentType(items[i]); out-of-range
 * indices throw.
 */
package de.obsavel.savechat.ui.contact

/** FOREIGN: androidx.compose.foundation.lazy.grid.LazyGridDslKt (source LazyGridDsl.kt) */
class SecondGridContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
