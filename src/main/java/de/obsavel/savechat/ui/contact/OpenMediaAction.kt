/*
 * No-argument click callback that asks Android to view a media URL, typed with the message's MIME
 * type or, when that is null, any video type.
 */
package de.obsavel.savechat.ui.contact

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import de.obsavel.savechat.data.model.Message

internal class OpenMediaAction(
  private val url: String?,
  private val `thisBox`: BoxScope,
  private val context: Context,
  private val m: Message,
) : () -> kotlin.Unit {
    override fun invoke() {
      // A null URL makes the click do nothing.
      val u = url ?: return
      // runCatching swallows any failure to start the viewer, so a tap never crashes.
      runCatching {
        context.startActivity(
          Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(u), m.mediaMime ?: "video/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
    }
}
