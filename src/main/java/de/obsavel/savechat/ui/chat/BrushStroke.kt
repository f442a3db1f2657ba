package de.obsavel.savechat.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** Ein gezeichneter Strich: Punkte, Farbe und Breite. */
internal data class BrushStroke(
    val points: List<Offset>,
    val color: Color,
    val width: Float,
)
