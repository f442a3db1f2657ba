package de.obsavel.savechat.data.repository

import de.obsavel.savechat.core.ServiceLocator

private suspend fun refreshAuthConfig() {
    // Unlike the other refreshes, exceptions reach the caller.
    ServiceLocator.auth.refreshConfig()
}
