package de.obsavel.savechat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/** Baked bitmap abspeichern (cropped); liefert die neue URI oder null bei Fehler. */
internal fun saveEditedOrNull(
    context: Context,
    bitmap: Bitmap,
    crop: MutableState<Rect>,
): Uri? = runCatching { saveEdited(context, applyCrop(bitmap, crop.value)) }.getOrNull()
