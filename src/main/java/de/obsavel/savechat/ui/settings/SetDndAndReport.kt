/*
 * Sends the do-not-disturb flag to the server through the auth service.
 */
package de.obsavel.savechat.ui.settings

import android.content.Context
import android.widget.Toast
import de.obsavel.savechat.core.ServiceLocator

/**
 * Every failure, whatever its cause, shows the same connection message.
 */
internal suspend fun setDndAndReport(on: Boolean, context: Context) {
    // Fehler werden nur per Toast gemeldet.
    runCatching { ServiceLocator.auth.setDnd(on) }
        .onFailure { Toast.makeText(context, "Keine Verbindung zum Server", Toast.LENGTH_SHORT).show() }
}
