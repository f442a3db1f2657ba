/*
 * Key function for the second grid that always returns null.
 */
package de.obsavel.savechat.ui.contact

object SecondGridNullKey : (Any) -> kotlin.Any? {
  override fun invoke(it: Any): kotlin.Any? = null
}
