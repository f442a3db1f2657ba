/*
 * Loads a picture from a content URI, lets the user pinch and drag it under a fixed centred
 * square, and saves the covered part as a square JPEG in the app cache. The bitmap is decoded off
 * the main thread, shrunk and turned upright by `loadBitmap`. `ImageCropper` then fits it so it
 * covers the square. The `scale` and `pan` states drive both the on-screen transform and, on
 * confirm, the mapping back to bitmap pixels that `writeCrop` uses.
 */
package de.obsavel.savechat.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ImageCropper(uri: Uri, onCancel: () -> Unit, onCropped: (File) -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val density = LocalDensity.current
    // Everything except `saving` is keyed on `uri`, so a new URI resets the loaded image, the
    // error flag and the zoom and pan.
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(uri) { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val scale = remember(uri) { mutableFloatStateOf(1f) }
    val pan = remember(uri) { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(uri) {
        val loaded = withContext(Dispatchers.IO) { loadBitmap(context, uri) }
        // A failed load leaves `bitmap` null and switches the spinner to the error text, with no
        // retry.
        if (loaded == null) failed.value = true else bitmap.value = loaded
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val source = bitmap.value
        if (source == null) {
            if (failed.value) Text("Bild konnte nicht geladen werden.", color = Color.White,
                modifier = Modifier.align(Alignment.Center)) else CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center), color = colors.accent)
        } else {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val canvasWidth = with(density) { maxWidth.toPx() }
                val canvasHeight = with(density) { maxHeight.toPx() }
                // The crop square is 82% of the shorter canvas side, e.g. 0.82 × 1080 = 885.6 px
                // on a 1080×2000 canvas.
                val cropPx = 0.82f * min(canvasWidth, canvasHeight)
                // Taking the larger ratio makes the image cover the square at zoom 1, e.g. a
                // 1600×1200 bitmap gets max(0.5535, 0.738) = 0.738 and is drawn 1180.8×885.6.
                val baseScale = max(cropPx / source.width, cropPx / source.height)
                val drawnWidth = source.width * baseScale
                val drawnHeight = source.height * baseScale
                Image(bitmap = source.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.size(with(density) { drawnWidth.toDp() },
                        with(density) { drawnHeight.toDp() })
                        .pointerInput(source) {
                            detectTransformGestures { _, gesture, zoomChange, _ ->
                                val nextScale = (scale.floatValue * zoomChange).coerceIn(1f, 6f)
                                // Pan may move at most half the amount by which the scaled image
                                // exceeds the square, so no empty edge enters it, e.g. (1180.8 −
                                // 885.6) / 2 = 147.6 horizontally and 0 vertically at zoom 1.
                                val maximumX = max(0f, (drawnWidth * nextScale - cropPx) / 2f)
                                val maximumY = max(0f, (drawnHeight * nextScale - cropPx) / 2f)
                                val moved = pan.value + gesture
                                scale.floatValue = nextScale
                                // Clamping against the new zoom's limits also pulls an existing
                                // pan back in when the user zooms out.
                                pan.value = moved.let {
                                    Offset(it.x.coerceIn(-maximumX, maximumX), it.y.coerceIn(-maximumY, maximumY))
                                }
                            }
                        }
                        .graphicsLayer {
                            // The layer scales around the Image's centre by default, so the crop
                            // mapping below treats the scaled image as centred on the canvas plus
                            // `pan`.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = pan.value.x
                            translationY = pan.value.y
                        })
                CropOverlay(cropPx, colors.accent)
                CropActions(saving.value, onCancel) {
                    saving.value = true
                    // Map the centred crop square back into source bitmap pixels.
                    val effectiveScale = baseScale * scale.floatValue
                    // This is the square's side in bitmap pixels, e.g. 885.6 / 0.738 = 1200.
                    val cropSizeInSource = (cropPx / effectiveScale).roundToInt()
                    // This is the left edge of the scaled image on the canvas, e.g. 540 + 0 −
                    // 590.4 = −50.4 with no pan.
                    val imageLeft = canvasWidth / 2f + pan.value.x - drawnWidth * scale.floatValue / 2f
                    val imageTop = canvasHeight / 2f + pan.value.y - drawnHeight * scale.floatValue / 2f
                    // Offset of the square from the image's left edge, divided by the scale, e.g.
                    // (97.2 + 50.4) / 0.738 = 200, then clamped to 0..(1600 − 1200).
                    val left = (((canvasWidth - cropPx) / 2f - imageLeft) / effectiveScale).roundToInt()
                        .coerceIn(0, max(0, source.width - cropSizeInSource))
                    val top = (((canvasHeight - cropPx) / 2f - imageTop) / effectiveScale).roundToInt()
                        .coerceIn(0, max(0, source.height - cropSizeInSource))
                    // The side is capped to what fits from `left`/`top` and kept at least 1, so
                    // `createBitmap` gets a region inside the bitmap; the example gives min(1200,
                    // 1400, 1200) = 1200.
                    val safeSize = max(1, minOf(cropSizeInSource, source.width - left, source.height - top))
                    scope.launch {
                        val file = withContext(Dispatchers.IO) { writeCrop(context, source, left, top, safeSize) }
                        // `onCropped` is called only when a file was written; otherwise the cropper
                        // stays open with the buttons enabled again.
                        saving.value = false; if (file != null) onCropped(file)
                    }
                }
            }
        }
    }
}

@Composable
private fun BoxScope.CropOverlay(cropPx: Float, accent: Color) {
    val cropDp = with(LocalDensity.current) { cropPx.toDp() }
    Box(Modifier.matchParentSize()) {
        Column(Modifier.matchParentSize()) {
            Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black.copy(alpha = .72f)))
            Row(Modifier.fillMaxWidth().height(cropDp)) {
                Box(Modifier.weight(1f).fillMaxHeight().background(Color.Black.copy(alpha = .72f)))
                Box(Modifier.size(cropDp).background(Color.Transparent))
                Box(Modifier.weight(1f).fillMaxHeight().background(Color.Black.copy(alpha = .72f)))
            }
            Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black.copy(alpha = .72f)))
        }
        Box(Modifier.align(Alignment.Center).size(cropDp).border(2.dp, accent))
    }
}

@Composable
private fun BoxScope.CropActions(saving: Boolean, onCancel: () -> Unit, onConfirm: () -> Unit) {
    Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        TextButton(onCancel, enabled = !saving) { Text("Abbrechen", color = Color.White) }
        Button(onConfirm, enabled = !saving) { Text(if (saving) "Moment …" else "Übernehmen") }
    }
}

/**
 * Returns null on any exception or undecodable stream, via `runCatching`. Each decode consumes its
 * stream, so the URI is opened once for bounds, once for pixels and once for EXIF.
 */
private fun loadBitmap(context: Context, uri: Uri, maxSide: Int = 1600): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, bounds)
    }
    var sample = 1
    // Doubles the sample size until both sides are at most `maxSide`, e.g. 4000×3000 needs 4,
    // giving 1000×750. If the bounds pass failed, the sizes stay negative and the sample stays 1.
    while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val decoded = context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, options)
    } ?: return@runCatching null
    val rotation = context.contentResolver.openInputStream(uri)?.use {
        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)
    } ?: ExifInterface.ORIENTATION_NORMAL
    val matrix = Matrix()
    // Only the three pure rotations are applied. Flipped, transposed, normal and unknown values
    // return the bitmap unchanged.
    when (rotation) {
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        else -> return@runCatching decoded
    }
    Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}.getOrNull()

/**
 * Cuts the square at `left`/`top`, shrinks it to 1024×1024 when larger and writes it as a
 * quality-90 JPEG into the cache directory. The name carries the current millisecond time. Any
 * failure yields null.
 */
private fun writeCrop(context: Context, source: Bitmap, left: Int, top: Int, size: Int): File? = runCatching {
    val cropped = Bitmap.createBitmap(source, left, top, size, size)
    // The crop is square, so checking the width alone decides the resize.
    val scaled = if (cropped.width > 1024) Bitmap.createScaledBitmap(cropped, 1024, 1024, true) else cropped
    File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg").also { output ->
        FileOutputStream(output).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}.getOrNull()
