/*
 * Click callback that hands the message's id to onOpenImage when invoked.
 */
package de.obsavel.savechat.ui.contact

import de.obsavel.savechat.data.model.Message

internal class OpenImageAction(
  private val onOpenImage: (String) -> kotlin.Unit,
  private val m: Message,
) : () -> kotlin.Unit {
    override fun invoke() = onOpenImage(m.id)
}
