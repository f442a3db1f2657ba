/*
 * Names the three states of the send preview's option panel, with None as the empty state.
 */
package de.obsavel.savechat.ui.chat

internal enum class Panel { None, Timer, Expiry }
