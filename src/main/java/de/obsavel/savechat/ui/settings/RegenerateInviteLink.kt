/*
 * Asks the server for a new invite code and link, shows them at once by putting a copy of the
 * given invites into state, and reports the outcome with a short toast.
 */
package de.obsavel.savechat.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.MyInvites

/** "Neuen Link erstellen": der neue Link wird direkt angezeigt. */
private suspend fun regenerateInviteLink(invites: MyInvites, context: Context, state: MutableState<MyInvites>) {
	// runCatching catches any throwable from the request, so on failure state keeps its old value
	// and only the failure toast appears.
	runCatching { ServiceLocator.api.regenerateInvite() }.onSuccess { r ->
		state.value = invites.copy(r.code, r.link)
		Toast.makeText(context, "Neuer Link erstellt", Toast.LENGTH_SHORT).show()
	}.onFailure { Toast.makeText(context, "Hat nicht geklappt", Toast.LENGTH_SHORT).show() }
}
