/*
 * Logs out through the auth service and discards any failure.
 */
package de.obsavel.savechat.ui.lock

import de.obsavel.savechat.core.ServiceLocator

internal suspend fun logout() {
    runCatching { ServiceLocator.auth.logout() }
}
