package de.obsavel.savechat.ui.chat

import kotlin.math.sin

internal const val MAX_LEVELS = 48

/** Downsamples amplitude levels to a compact string of 0-f chars. Null for near-silence. */
fun encodeWaveform(levels: List<Float>, bars: Int = 40): String? {
    if (levels.size < 4) return null
    val buckets = List(bars) { i ->
        val from = levels.size * i / bars
        // Each bar takes at least one sample. With 10 levels over 40 bars, bars 0 to 3 all read
        // index 0.
        val to = minOf(maxOf(levels.size * (i + 1) / bars, from + 1), levels.size)
        levels.subList(from, to).maxOrNull() ?: 0f
    }
    // Near-silent input returns null instead of scaling noise up to full-height bars.
    val peak = buckets.maxOrNull()?.takeIf { it > 0.01f } ?: return null
    return buckets.joinToString("") { b ->
        ((b / peak) * 15).toInt().coerceIn(0, 15).toString(16)
    }
}

/** Normalized 0..1 waveform bars from a stored hex waveform (or a stable pseudo-wave from the seed). */
fun decodeWaveform(waveform: String?, seed: String): List<Float> {
    waveform?.takeIf { it.isNotEmpty() }?.let { w ->
        return w.map { c -> (c.digitToIntOrNull(16) ?: 0) / 15f }
    }
    val rnd = java.util.Random(seed.hashCode().toLong())
    return List(40) { i -> (0.25f + rnd.nextFloat() * 0.5f) * (0.6f + 0.4f * kotlin.math.abs(sin(i / 3.0)).toFloat()) }
}
