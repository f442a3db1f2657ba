package de.obsavel.savechat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.animateToPage(page: Int) = animateScrollToPage(page)

/**
 * Any failure, such as an unreadable URI, yields null instead of throwing.
 */
private fun retrieveVideoFrame(context: Context, uri: Uri): Bitmap? = runCatching {
    val mmr = MediaMetadataRetriever()
    try {
        mmr.setDataSource(context, uri)
        // Time is in microseconds, so 500_000 takes a frame half a second in.
        mmr.getFrameAtTime(500_000L)
    } finally {
        mmr.release()
    }
}.getOrNull()
