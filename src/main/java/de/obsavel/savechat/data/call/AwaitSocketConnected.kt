package de.obsavel.savechat.data.call

import kotlinx.coroutines.flow.first

/**
 * Suspends until connected emits true; returns only true.
 */
internal suspend fun awaitSocketConnected(manager: CallManager): Boolean =
    manager.socket.connected.first { value -> value }
