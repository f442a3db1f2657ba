/*
 * Immutable holder of six Float values: x, y, vx, vy, size and seed.
 */
package de.obsavel.savechat.ui.chat

internal class Particle(
    val x: Float, val y: Float,
    val vx: Float, val vy: Float,
    val size: Float,
    val seed: Float,
)
