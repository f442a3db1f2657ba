/*
 * Saves the cropped bitmap on the IO dispatcher and then reports the result through state flags or
 * onDone.
 */
package de.obsavel.savechat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gebackenes Bild im IO-Dispatcher abspeichern, dann onDone oder Fehler. */
internal suspend fun saveEditsAndFinish(
    baked: Bitmap?,
    context: Context,
    crop: MutableState<Rect>,
    saving: MutableState<Boolean>,
    onSaveFailed: MutableState<Boolean>,
    onDone: (Uri) -> Unit,
) {
    // A null bitmap skips saving and counts as a failure.
    val done = baked?.let { withContext(Dispatchers.IO) { saveEditedOrNull(context, it, crop) } }
    // Cleared before the result is reported, on success and on failure.
    saving.value = false
    if (done != null) onDone(done) else onSaveFailed.value = true
}
