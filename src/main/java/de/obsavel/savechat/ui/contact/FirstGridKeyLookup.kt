/*
 * Maps a grid index to a key by taking the item at that index and applying key to it.
 */
package de.obsavel.savechat.ui.contact

/** FOREIGN: androidx.compose.foundation.lazy.grid.LazyGridDslKt (source LazyGridDsl.kt) */
class FirstGridKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> kotlin.Any {
  override fun invoke(i: Int): kotlin.Any = key(items[i])
}
