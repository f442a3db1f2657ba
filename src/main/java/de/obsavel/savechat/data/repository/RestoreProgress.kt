package de.obsavel.savechat.data.repository

/**
 * Fortschritt einer Restore-Session. Die Zähler für wiederhergestellte,
 * übersprungene und fehlgeschlagene Dateien ergeben zusammen `processed`.
 */
data class RestoreProgress(
    val running: Boolean = false,
    val total: Int = 0,
    val restored: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val currentFile: String? = null,
    val message: String? = null,
) {
    val processed: Int get() = restored + skipped + failed
    /**
     * A total of zero yields 0 instead of dividing, so 3 restored plus 1 skipped of 8 gives 0.5.
     */
    val fraction: Float get() = if (total == 0) 0f else processed.toFloat() / total
}
