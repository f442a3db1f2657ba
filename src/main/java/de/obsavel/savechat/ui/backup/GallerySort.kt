/*
 * Each mode carries a key, a display label and its default ascending flag.
 */
package de.obsavel.savechat.ui.backup

// Sortier-Modus der Galerie.
enum class GallerySort(val key: String, val label: String, val defaultAsc: Boolean) {
    DATE("date", "Datum", false),
    NAME("name", "Name", true),
    SIZE("size", "Größe", false),
    TYPE("type", "Typ", true),
}
