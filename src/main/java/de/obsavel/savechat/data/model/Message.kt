package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * Every field after sentAt has a default, so input that lacks those fields still decodes and takes
 * the default value.
 */
@Serializable
data class Message(
    val id: String,
    val conversationId: String,
    val senderId: String,          // Absender
    val text: String,
    val sentAt: Long,              // epoch millis
    val read: Boolean = false,     // wurde die Nachricht gelesen? (Lesebestaetigung)
    val delivered: Boolean = false, // wurde sie uebertragen/erhalten? (Zustellbestaetigung)
    val kind: String = "text",     // Nachrichtenart
    val mediaId: String? = null,   // Dateikennung
    val mediaName: String? = null, // Dateiname
    val mediaMime: String? = null, // Dateityp
    val mediaSize: Long = 0,       // Dateigroesse in Bytes
    val mediaDurationMs: Long = 0, // Mediendauer (Voice)
    val waveform: String? = null,  // Voice: Wellenform
    val replyToId: String? = null,   // Antwort auf diese Nachricht
    val replyToText: String? = null, // kleine Vorschau der zitierten Nachricht
    val replyToSenderId: String? = null, // Absender der zitierten Nachricht
    val replyToKind: String? = null,     // Nachrichtenart der zitierten Nachricht
    val reactions: List<MessageReaction> = emptyList(), // Emoji-Reaktionen
    val viewOnce: Boolean = false, // einmal-ansehen
    val openedAt: Long = 0,        // wann ein einmal-ansehen geoeffnet wurde (epoch ms)
    val expiresAt: Long = 0,       // wann die Nachricht verschwinden soll (epoch ms); 0 = nie
    val deleted: Boolean = false,  // geloescht
    val editedAt: Long = 0,        // wann sie zuletzt bearbeitet wurde (epoch ms); 0 = nie
    val forwarded: Boolean = false, // weitergeleitete Nachricht
    val starred: Boolean = false,  // mit Stern markiert
    val eventId: String? = null,   // Event-ID
    val pollId: String? = null,    // Umfrage-ID
    val mentions: List<String> = emptyList(), // erwaehnte Teilnehmer-IDs
    val storyId: String? = null,   // Story-ID
    val storyMediaId: String? = null,
    val storyMime: String? = null,
    val storyText: String? = null,
    val storyBackground: String? = null,
) {
    /** Ist die Nachricht zum Zeitpunkt [now] abgelaufen? (expiresAt 0 = nie) */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        expiresAt in 1..now

    /**
     * Text of the message as it is copied: the text itself, the file name for media without text,
     * and for calls the direction as seen by [myId].
     */
    fun previewText(myId: String?): String = when {
        deleted -> "Gelöschte Nachricht"
        kind == "call" -> if (senderId == myId) "Ausgehender Anruf" else "Eingehender Anruf"
        text.isBlank() -> mediaName.orEmpty()
        else -> text
    }

    /** Standort ("lat,lon") als Koordinaten; null bei anderen Nachrichtenarten. */
    val location: Pair<Double, Double>?
        get() {
            // Only the "location" kind stores coordinates in text. Any other kind yields null,
            // even when its text would parse.
            if (kind != "location") return null
            val parts = text.split(',')
            // Exactly one comma is required, so "52.5,13.4" gives (52.5, 13.4), while a third
            // value or a missing comma gives null rather than a partial pair.
            if (parts.size != 2) return null
            // A part that is not a number yields null instead of throwing. Latitude and longitude
            // are not checked against any range here.
            val lat = parts[0].toDoubleOrNull() ?: return null
            val lon = parts[1].toDoubleOrNull() ?: return null
            return lat to lon
        }
}
