package de.obsavel.savechat.ui.chat

/** Führt einen Nutzer‑Befehl aus und meldet jeden Fehler in [_error]. */
internal suspend fun ChatViewModel.action(
  block: suspend () -> Unit,
  what: String,
) =
  try {
    block()
  } catch (t: Throwable) {
    // Any failure of block becomes an error message here; nothing is rethrown.
    _error.value = "$what fehlgeschlagen: ${readable(t)}"
  }
