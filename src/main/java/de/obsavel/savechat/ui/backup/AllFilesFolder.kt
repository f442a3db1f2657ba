@file:JvmName("GalleryViewModelKt")

package de.obsavel.savechat.ui.backup

/** Pseudo-Ordnername für die Ansicht aller Dateien. */
const val ALL_FILES = "\u0000alle"
