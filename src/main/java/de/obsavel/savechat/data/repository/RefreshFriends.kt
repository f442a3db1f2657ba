package de.obsavel.savechat.data.repository

import de.obsavel.savechat.core.ServiceLocator

private suspend fun refreshFriends() {
    // Failures are dropped, so the caller never learns of a failed refresh.
    runCatching { ServiceLocator.friends.refresh() }
}
