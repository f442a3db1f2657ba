/*
 * Each audio output route carries a fixed German label string.
 */
package de.obsavel.savechat.data.call

/** Dem Nutzer anbietbare Audioausgänge. */
enum class AudioRoute(val label: String) {
    EARPIECE("Hörer"),
    SPEAKER("Lautsprecher"),
    BLUETOOTH("Bluetooth"),
    HEADSET("Kopfhörer")
}
