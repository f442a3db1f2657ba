package de.obsavel.savechat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** Bitmap laden; null bei Fehler. */
internal fun loadBitmapOrNull(context: Context, uri: Uri): Bitmap? =
    runCatching { loadBitmap(context, uri) }.getOrNull()
