/*
 * Shows a full-screen dialog that loads an image from a URI, lets the user draw on it, crop it and
 * rotate it, and returns the URI of an edited JPEG copy. Loading happens on the IO dispatcher,
 * with downsampling and EXIF rotation, and the result is kept in Compose state that rotation
 * replaces. Strokes and the crop frame are stored relative to the image (0..1). Touch points
 * therefore pass through toImage, and the stored values are scaled back to screen or bitmap pixels
 * for drawing. Strokes stay an overlay until bake burns them into a bitmap copy and clears the
 * list. On "Fertig" the chain bake → applyCrop → saveEdited runs on IO, and onDone receives the
 * resulting URI.
 */
package de.obsavel.savechat.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Matrix
import android.graphics.Paint as AndroidPaint
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import de.obsavel.savechat.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Brush palette; index 2 is the starting brush colour, and the swatch row compares entries against
 * brushColor by equality to mark the selection.
 */
private val BrushColors = listOf(
    Color.White, Color(0xFF111111), Color(0xFFE5484D), Color(0xFFFFB224),
    Color(0xFF30A46C), Color(0xFF2A78D6), Color(0xFF8E4EC6),
)

@Composable
fun PhotoEditor(
    uri: Uri,
    onDone: (Uri) -> Unit,
    onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Geladenes Bild; Drehen ersetzt es durch die gedrehte Fassung.
    val source = remember { mutableStateOf<Bitmap?>(null) }
    // Set once loading finishes; true when decoding threw or returned null, which replaces the
    // spinner with an error text.
    val failed = remember { mutableStateOf(false) }
    val mode = remember { mutableStateOf(EditMode.NONE) }
    val strokes = remember { mutableStateListOf<BrushStroke>() }
    // Points of the stroke currently being dragged, in relative image coordinates; it only moves
    // into strokes when the drag ends.
    val live = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val brushColor = remember { mutableStateOf(BrushColors[2]) }
    // Crop frame as fractions of the image; Rect(0,0,1,1) means "no crop" to applyCrop, the
    // overlay and the reset button.
    val crop = remember { mutableStateOf(Rect(0f, 0f, 1f, 1f)) }
    val busy = remember { mutableStateOf(false) }
    // Pixel size of the workspace box, written by onSizeChanged; the fit-layout maths below
    // depends on it.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }

    // Keyed on uri, so a new URI reloads. Any exception from loadBitmap, including a null stream
    // or an undecodable file, becomes null here and sets failed.
    LaunchedEffect(uri) {
        val bmp = withContext(Dispatchers.IO) { runCatching { loadBitmap(ctx, uri) }.getOrNull() }
        source.value = bmp
        failed.value = bmp == null
    }

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .windowInsetsPadding(WindowInsets.systemBars)
        ) {
            // ── Kopf ──
            Row(
                Modifier.fillMaxWidth().padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onCancel) {
                    Icon(painterResource(R.drawable.ic_close), ctx.getString(R.string.cancel))
                }
                Text(
                    when (mode.value) {
                        EditMode.DRAW -> "Malen"
                        EditMode.CROP -> "Zuschneiden"
                        else -> "Bearbeiten"
                    },
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                if (mode.value == EditMode.DRAW && strokes.isNotEmpty()) {
                    // Undo drops only the most recent unbaked stroke; strokes already burned in by
                    // a rotation cannot be undone.
                    IconButton(onClick = { strokes.removeAt(strokes.lastIndex) }) {
                        Icon(painterResource(R.drawable.ic_undo), "Rückgängig")
                    }
                }
                if (busy.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp).padding(end = 4.dp),
                        strokeWidth = 2.dp, color = Color.White,
                    )
                } else {
                    // Disabled until a bitmap is loaded. While the save runs, busy swaps this
                    // button for a spinner, so it cannot start a second save.
                    TextButton(
                        enabled = source.value != null,
                        onClick = {
                            busy.value = true
                            scope.launch {
                                val edited = withContext(Dispatchers.IO) {
                                    // bake clears the stroke list as a side effect, so the overlay
                                    // no longer shows the strokes once they are part of the
                                    // bitmap.
                                    val bmp = bake(strokes, source)
                                    val cropped = bmp?.let { applyCrop(it, crop.value) }
                                    cropped?.let { saveEdited(ctx, it) }
                                }
                                busy.value = false
                                // If there is no bitmap, edited is null; the dialog then stays
                                // open and only the spinner is cleared.
                                if (edited != null) onDone(edited)
                            }
                        },
                    ) { Text("Fertig") }
                }
            }

            // ── Arbeitsbereich ──
            Box(
                Modifier.weight(1f).fillMaxWidth().onSizeChanged { canvasSize.value = it },
                contentAlignment = Alignment.Center,
            ) {
                val bmp = source.value
                when {
                    failed.value -> Text("Bild konnte nicht geladen werden.", color = Color.White)
                    bmp == null -> CircularProgressIndicator(color = Color.White)
                    else -> {
                        // Fit-Layout: wie das Bild im Canvas sitzt (für Touch→Bild-Mapping).
                        val size = canvasSize.value
                        // Same fit rule as ContentScale.Fit on the Image below, so overlay and
                        // picture line up. Example: box 1080×1600 with a 2000×1000 bitmap gives
                        // scale min(0.54, 1.6) = 0.54, so drawW 1080, drawH 540, left 0, top 530.
                        val scale = min(size.width / bmp.width.toFloat(), size.height / bmp.height.toFloat())
                        val drawW = bmp.width * scale
                        val drawH = bmp.height * scale
                        val left = (size.width - drawW) / 2f
                        val top = (size.height - drawH) / 2f

                        // Local shorthand that binds the current fit rectangle to the top-level
                        // toImage.
                        fun toImage(p: Offset) = toImage(Offset(left, top), Size(drawW, drawH), p)

                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                        Canvas(
                            Modifier
                                .fillMaxSize()
                                .pointerInput(mode.value, bmp) {
                                    when (mode.value) {
                                        EditMode.DRAW -> detectDragGestures(
                                            onDragStart = { p ->
                                                live.value = listOf(toImage(p))
                                            },
                                            onDrag = { change, _ ->
                                                change.consume()
                                                live.value = live.value + toImage(change.position)
                                            },
                                            onDragEnd = {
                                                if (live.value.size > 1) {
                                                    // Stroke width 0.012 is a fraction of the image
                                                    // width, e.g. 12 px on a 1000 px wide bitmap, so a
                                                    // stroke keeps its look at any display size.
                                                    strokes.add(BrushStroke(live.value, brushColor.value, 0.012f))
                                                }
                                                live.value = emptyList()
                                            },
                                        )
                                        EditMode.CROP -> {
                                            // Die nächstgelegene Ecke des Rahmens wird gezogen.
                                            var corner = 0
                                            detectDragGestures(
                                                onDragStart = { p ->
                                                    val c = crop.value
                                                    val q = toImage(p)
                                                    corner = listOf(c.topLeft, c.topRight, c.bottomLeft, c.bottomRight)
                                                        .withIndex()
                                                        .minBy { (it.value - q).getDistance() }
                                                        .index
                                                },
                                                onDrag = { change, _ ->
                                                    change.consume()
                                                    val q = toImage(change.position)
                                                    val c = crop.value
                                                    crop.value = when (corner) {
                                                        // Each branch moves only the two edges that meet at
                                                        // the dragged corner, and min/max stop them from
                                                        // passing the opposite edges.
                                                        0 -> Rect(min(q.x, c.right), min(q.y, c.bottom), c.right, c.bottom)
                                                        1 -> Rect(c.left, min(q.y, c.bottom), max(q.x, c.left), c.bottom)
                                                        2 -> Rect(min(q.x, c.right), c.top, c.right, max(q.y, c.top))
                                                        else -> Rect(c.left, c.top, max(q.x, c.left), max(q.y, c.top))
                                                    }
                                                },
                                            )
                                        }
                                        EditMode.NONE -> {}
                                    }
                                },
                        ) {
                            // Striche + laufender Strich
                            val all = strokes + if (live.value.isNotEmpty())
                                listOf(BrushStroke(live.value, brushColor.value, 0.012f)) else emptyList()
                            all.forEach { s ->
                                val path = androidx.compose.ui.graphics.Path()
                                s.points.forEachIndexed { i, p ->
                                    val x = left + p.x * drawW
                                    val y = top + p.y * drawH
                                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                                }
                                drawPath(
                                    path = path, color = s.color, style = Stroke(
                                        width = s.width * drawW, cap = StrokeCap.Round, join = StrokeJoin.Round
                                    )
                                )
                            }
                            // Zuschneide-Rahmen + Abdunkelung
                            if (mode.value == EditMode.CROP || crop.value != Rect(0f, 0f, 1f, 1f)) {
                                val c = crop.value
                                val cl = left + c.left * drawW
                                val ct = top + c.top * drawH
                                val cr = left + c.right * drawW
                                val cb = top + c.bottom * drawH
                                val dim = Color.Black.copy(alpha = 0.55f)
                                // Four bands dim everything outside the frame: full-width bands
                                // above and below, then left and right bands limited to the
                                // frame's height, so no area is dimmed twice.
                                drawRect(dim, Offset(left, top), Size(drawW, ct - top))
                                drawRect(dim, Offset(left, cb), Size(drawW, top + drawH - cb))
                                drawRect(dim, Offset(left, ct), Size(cl - left, cb - ct))
                                drawRect(dim, Offset(cr, ct), Size(left + drawW - cr, cb - ct))
                                drawRect(
                                    Color.White, Offset(cl, ct), Size(cr - cl, cb - ct),
                                    style = Stroke(2.dp.toPx()),
                                )
                                // Corner handles appear only while cropping, the only mode where
                                // the frame can be dragged.
                                if (mode.value == EditMode.CROP) {
                                    listOf(
                                        Offset(cl, ct), Offset(cr, ct), Offset(cl, cb), Offset(cr, cb)
                                    ).forEach { drawCircle(Color.White, 9.dp.toPx(), it) }
                                }
                            }
                        }
                    }
                }
            }

            // Farbauswahl für den Pinsel
            if (mode.value == EditMode.DRAW) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
                ) {
                    BrushColors.forEach { c ->
                        Box(
                            Modifier
                                .padding(horizontal = 6.dp)
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(c)
                                .border(
                                    if (c == brushColor.value) 3.dp else 1.dp,
                                    if (c == brushColor.value) Color.White else Color.Gray,
                                    CircleShape,
                                )
                                .clickable { brushColor.value = c }
                        )
                    }
                }
            }

            // ── Werkzeugleiste ──
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF15181F)).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                ToolButton(R.drawable.ic_rotate, "Drehen", false) {
                    // Strokes must be burned in first, because their relative coordinates only
                    // match the unrotated image.
                    val bmp = bake(strokes, source) ?: return@ToolButton
                    // A rotation of -90° turns the image counterclockwise, and width and height
                    // swap.
                    source.value = Bitmap.createBitmap(
                        bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(-90f) }, true
                    )
                    // Zuschnitt-Rahmen mitdrehen
                    val c = crop.value
                    // Under a counterclockwise turn, a relative point (x, y) moves to (y, 1 - x).
                    // Example: crop (0.1, 0.2, 0.5, 0.6) becomes (0.2, 0.5, 0.6, 0.9).
                    crop.value = Rect(c.top, 1f - c.right, c.bottom, 1f - c.left)
                }
                ToolButton(R.drawable.ic_crop, "Zuschneiden", mode.value == EditMode.CROP) {
                    mode.value = if (mode.value == EditMode.CROP) EditMode.NONE else EditMode.CROP
                }
                ToolButton(R.drawable.ic_brush, "Malen", mode.value == EditMode.DRAW) {
                    mode.value = if (mode.value == EditMode.DRAW) EditMode.NONE else EditMode.DRAW
                }
                // The reset tool appears only while a crop differs from the full image.
                if (crop.value != Rect(0f, 0f, 1f, 1f)) {
                    ToolButton(R.drawable.ic_undo, "Zuschnitt weg", false) {
                        crop.value = Rect(0f, 0f, 1f, 1f)
                    }
                }
            }
        }
    }
}

/**
 * Icon-and-label button for the toolbar; active only switches the tint to the highlight colour,
 * and click handling is the same either way.
 */
@Composable
private fun ToolButton(
    icon: Int,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    val tint = if (active) Color(0xFF3987E5) else Color.White
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        Icon(painterResource(icon), label, modifier = Modifier.size(24.dp), tint = tint)
        Text(label, color = tint, style = MaterialTheme.typography.labelSmall)
    }
}

/* ── Werkzeuge ──────────────────────────────────────────────────────────── */

/** Brennt Pinselstriche auf eine Kopie des Quellbilds und leert sie. */
private fun bake(
    strokes: SnapshotStateList<BrushStroke>,
    source: MutableState<Bitmap?>,
): Bitmap? {
    val base = source.value ?: return null
    if (strokes.isEmpty()) return base
    val out = base.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = AndroidCanvas(out)
    strokes.forEach { s ->
        val paint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
            color = s.color.toArgb()
            style = AndroidPaint.Style.STROKE
            strokeWidth = s.width * out.width
            strokeCap = AndroidPaint.Cap.ROUND
            strokeJoin = AndroidPaint.Join.ROUND
        }
        val path = android.graphics.Path()
        s.points.forEachIndexed { i, p ->
            val x = p.x * out.width
            val y = p.y * out.height
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // Einzelpunkt (Tap ohne drag): als kleiner Punkt zeichnen.
        if (s.points.size == 1) {
            val p = s.points[0]
            path.lineTo(p.x * out.width + 0.1f, p.y * out.height)
        }
        canvas.drawPath(path, paint)
    }
    // Cleared so the same strokes are not drawn a second time over a bitmap that already contains
    // them.
    strokes.clear()
    return out
}

/**
 * Turns the relative crop into pixels, clamped so the region lies inside the bitmap and is at
 * least 1×1; createBitmap would throw otherwise. Example: width 1000 with left 0.25 and right 0.75
 * gives x 250 and w 500. The full-image rect returns the input unchanged.
 */
internal fun applyCrop(b: Bitmap, crop: Rect): Bitmap {
    if (crop == Rect(0f, 0f, 1f, 1f)) return b
    val x = (crop.left * b.width).toInt().coerceIn(0, b.width - 1)
    val y = (crop.top * b.height).toInt().coerceIn(0, b.height - 1)
    val w = ((crop.right - crop.left) * b.width).toInt().coerceIn(1, b.width - x)
    val h = ((crop.bottom - crop.top) * b.height).toInt().coerceIn(1, b.height - y)
    return Bitmap.createBitmap(b, x, y, w, h)
}

/** Decodiert mit Auflösungslimit + EXIF-Drehung. */
internal fun loadBitmap(ctx: Context, uri: Uri): Bitmap {
    // First pass reads only the dimensions, allocating no pixels, so the sample size can be chosen
    // before the real decode.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    val maxDim = 2560
    // Doubles the sample until the longer side fits 2560. Example: 6000 px → 6000 at 1, 3000 at 2,
    // 1500 at 4, so the sample is 4.
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // The stream is opened again for each pass, since a decoded stream cannot be rewound; the EXIF
    // read below opens a third one.
    var bmp = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
        ?: throw IllegalStateException("Kein Bild")
    // Only the three pure rotations are applied; mirrored orientations and any failure reading
    // EXIF fall back to 0, so the image is shown as decoded.
    val rotation = runCatching {
        ctx.contentResolver.openInputStream(uri)!!.use { ins ->
            when (ExifInterface(ins).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }
    }.getOrDefault(0f)
    if (rotation != 0f) {
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rotation) }, true)
    }
    return bmp
}

internal fun saveEdited(ctx: Context, b: Bitmap): Uri {
    // Edited files go to the app cache, in a subfolder that the FileProvider must expose under the
    // authority used below.
    val dir = File(ctx.cacheDir, "edited").apply { mkdirs() }
    // Before each save, files older than 24 hours are removed, so the folder only holds recent
    // results.
    dir.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 24 * 3600 * 1000 }
        ?.forEach { it.delete() }
    // The millisecond timestamp keeps the names of successive saves apart.
    val file = File(dir, "bild_${System.currentTimeMillis()}.jpg")
    file.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Returns a content URI rather than a file path; getUriForFile throws if no provider with this
    // authority covers the file.
    return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
}

/** Bildschirmposition → relative Bildkoordinate (0..1) des bei [origin] in [shown] gezeigten Bilds. */
internal fun toImage(origin: Offset, shown: Size, p: Offset) = Offset(
    ((p.x - origin.x) / shown.width).coerceIn(0f, 1f),
    ((p.y - origin.y) / shown.height).coerceIn(0f, 1f),
)
