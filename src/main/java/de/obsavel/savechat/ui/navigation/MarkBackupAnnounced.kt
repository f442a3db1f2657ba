/*
 * Persists through the shared prefs that the backup notice was shown.
 */
package de.obsavel.savechat.ui.navigation

import de.obsavel.savechat.core.ServiceLocator

internal suspend fun markBackupAnnounced() {
    ServiceLocator.prefs.setBackupAnnounced(true)
}
