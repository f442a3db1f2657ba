/*
 * Declares the three edit modes NONE, DRAW and CROP.
 */
package de.obsavel.savechat.ui.chat

enum class EditMode { NONE, DRAW, CROP }
