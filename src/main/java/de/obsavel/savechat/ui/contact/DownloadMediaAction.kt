/*
 * No-argument click callback that passes its context and message to downloadFile each time it is
 * invoked.
 */
package de.obsavel.savechat.ui.contact

import android.content.Context
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.chat.downloadFile

internal class DownloadMediaAction(
  private val context: Context,
  private val m: Message,
) : () -> kotlin.Unit {
    override fun invoke() = downloadFile(context, m)
}

/** Tippen auf eine Datei der Übersicht lädt sie nach „Downloads/SentChat“ (wie [DownloadMediaAction]). */
internal fun downloadMedia(context: Context, m: Message) = DownloadMediaAction(context, m).invoke()
