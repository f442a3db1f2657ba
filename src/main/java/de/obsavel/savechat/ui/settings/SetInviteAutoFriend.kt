package de.obsavel.savechat.ui.settings

import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.MyInvites

/** Schaltet die automatische Freundschaft über Einladungen um.
 *  Schlägt der Server fehl, wird der alte Stand wiederhergestellt. */
private suspend fun setInviteAutoFriend(on: Boolean, invites: MyInvites, state: MutableState<MyInvites>) {
	// Success leaves state untouched; failure resets it to invites, overwriting any change made in
	// between.
	runCatching { ServiceLocator.api.setInviteAutoFriend(on) }
		.onFailure { state.value = invites }
}
