package de.obsavel.savechat.ui.chat

/** Optionen, die beim Senden mitgenommen werden (View-Once, Ablaufzeit). */
data class SendOptions(
    val viewOnce: Boolean = false,
    val expiresInSeconds: Long? = null,
    val hideForMe: Boolean = false
)
