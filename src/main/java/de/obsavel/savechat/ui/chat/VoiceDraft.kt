package de.obsavel.savechat.ui.chat

import java.io.File

/** Ein vor dem Senden prüfbares, bereits aufgenommenes Sprachmemo. */
data class VoiceDraft(val file: File, val durationMs: Long, val levels: List<Float>)
