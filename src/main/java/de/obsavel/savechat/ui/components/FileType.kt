package de.obsavel.savechat.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** Datei-Typ mit Bezeichnung, Symbol und Farbe; [icon] ist eine Drawable-Ressourcen-ID. */
data class FileType(val label: String, @DrawableRes val icon: Int, val color: Color)
