package de.obsavel.savechat.ui.chat

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Ein Zeit-Takt: meldet den aktuellen Zeitpunkt alle 15 Sekunden. */
internal fun clockFlow(): Flow<Long> =
  flow {
    while (true) {
      // The first value comes at once; the loop ends only when collection is cancelled.
      emit(System.currentTimeMillis())
      delay(15_000)
    }
  }
