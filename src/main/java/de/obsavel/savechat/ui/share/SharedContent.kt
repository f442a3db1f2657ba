package de.obsavel.savechat.ui.share

import android.net.Uri

/**
 * Geteilter Inhalt.
 * [text] = geteilter Text, [uris] = geteilte Uris.
 */
data class SharedContent(
    val text: String?,
    val uris: List<Uri>
)
