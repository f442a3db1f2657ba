/*
 * Resolves index i to key(items[i]) for the second grid.
 */
package de.obsavel.savechat.ui.contact

class SecondGridKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> kotlin.Any {
  override fun invoke(i: Int): kotlin.Any = key(items[i])
}
