package de.obsavel.savechat.data.repository

import java.util.Locale

/**
 * Live progress of a backup: file counters, the current file, a status
 * [message], the last error and the upload throughput derived from
 * [uploadedBytes], [startedAt] and [speedText].
 */
data class BackupProgress(
    val running: Boolean = false,
    val total: Int = 0,
    val uploaded: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val currentFile: String? = null,
    /** Bytes uploaded so far; basis for [speedText]. */
    val uploadedBytes: Long = 0,
    /** Free-form status line. */
    val message: String? = null,
    val lastError: String? = null,
    /** Wall-clock start of the current backup, for the speed readout. */
    val startedAt: Long = 0,
) {
    val processed: Int get() = uploaded + skipped + failed
    /**
     * An empty backup reports 0 instead of dividing by zero.
     */
    val fraction: Float get() = if (total == 0) 0f else processed.toFloat() / total

    /**
     * Average throughput since [startedAt]: MB/s with one decimal from 1 MB/s
     * upward, whole KB/s below. Null until the backup has started, written
     * anything and run for at least 2 s.
     */
    val speedText: String? get() {
        val elapsed = (System.currentTimeMillis() - startedAt) / 1000.0
        // startedAt 0 gives a huge elapsed, so it must be checked here too.
        if (startedAt == 0L || uploadedBytes <= 0 || elapsed < 2.0) return null
        // Decimal units: 6,000,000 bytes over 4 s is 1.5, shown as "1,5 MB/s" because the German
        // locale uses a comma.
        val megabytesPerSecond = uploadedBytes / elapsed / 1_000_000.0
        return if (megabytesPerSecond >= 1.0) {
            String.format(Locale.GERMANY, "%.1f MB/s", megabytesPerSecond)
        } else {
            // 0.4 MB/s is shown as "400 KB/s".
            String.format(Locale.GERMANY, "%.0f KB/s", megabytesPerSecond * 1000.0)
        }
    }
}
