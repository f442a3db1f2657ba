package de.obsavel.savechat.ui.profile

import de.obsavel.savechat.core.ServiceLocator

/** Speichert ein Profil-Feld (bei Fehler still weitermachen) und zieht den Nutzer neu. */
private suspend fun updateProfileAndRefresh(value: String?) {
	try {
		val api = ServiceLocator.api
		val v = value ?: ""

		api.updateProfile(
			null,
			null,
			null,
			null,
			v,
			null,
			null,
			null,
		)
	} catch (e: Throwable) {
	}

	// Runs even if the update failed, so the account is always reloaded.
	try {
		val auth = ServiceLocator.auth

		auth.refreshAccount()
	} catch (e: Throwable) {
	}
}
