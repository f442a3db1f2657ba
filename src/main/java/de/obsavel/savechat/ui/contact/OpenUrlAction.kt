/*
 * Wraps a context and a URL as a no-argument click callback that forwards both to openUrl.
 */
package de.obsavel.savechat.ui.contact

import android.content.Context
import de.obsavel.savechat.ui.chat.openUrl

internal class OpenUrlAction(
  private val context: Context,
  private val url: String,
) : () -> kotlin.Unit {
    override fun invoke() = openUrl(context, url)
}
