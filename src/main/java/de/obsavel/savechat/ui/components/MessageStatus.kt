package de.obsavel.savechat.ui.components

/** Zustellstatus einer Nachricht. */
enum class MessageStatus { Sent, Delivered, Read }
