/*
 * Stores the tour state "done" in the shared preferences.
 */
package de.obsavel.savechat.ui.navigation

import de.obsavel.savechat.core.ServiceLocator

internal suspend fun markTourDone() {
    ServiceLocator.prefs.setTourState("done")
}
