package de.obsavel.savechat.data.call

/** Gesundheit der laufenden Verbindung für Pegel und Qualitätsanzeige. */
data class AudioHealth(
    val micLevel: Float = 0f,      // deine Einspielung
    val speakerLevel: Float = 0f,  // fremde Stimme
    val packetsIn: Long = 0,
    val packetsOut: Long = 0,
    val roundTripMs: Int = 0,
    val loss: Float = 0f,
    val problem: String? = null
) {
    /** 0..3, 0 solange noch keine Pakete angekommen sind. */
    val quality: Int
        get() = when {
            // No packets in yields 0 regardless of round trip or loss.
            packetsIn == 0L -> 0
            // Worst case is checked first: 700 ms gives 1; 300 ms or loss 0.05 gives 2.
            roundTripMs > 600 || loss > 0.10f -> 1
            roundTripMs > 250 || loss > 0.03f -> 2
            else -> 3
        }
}
