package de.obsavel.savechat.data.repository

import de.obsavel.savechat.core.ServiceLocator

private suspend fun refreshAuthAccount() {
    // Failures are dropped, so the caller never learns of a failed refresh.
    runCatching { ServiceLocator.auth.refreshAccount() }
}
