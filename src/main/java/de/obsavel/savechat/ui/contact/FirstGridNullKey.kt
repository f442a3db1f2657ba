/*
 * Key function for the first grid that ignores its argument and always returns null.
 */
package de.obsavel.savechat.ui.contact

/** FOREIGN: androidx.compose.foundation.lazy.grid.LazyGridDslKt (source LazyGridDsl.kt) */
object FirstGridNullKey : (Any) -> kotlin.Any? {
  override fun invoke(it: Any): kotlin.Any? = null
}
