/*
 * Names three states private to this file, with None as the empty state.
 */
package de.obsavel.savechat.ui.chat

private enum class Panel { None, Timer, Expiry }
