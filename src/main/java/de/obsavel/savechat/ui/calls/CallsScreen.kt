/*
 * Shows the user's call history from CallsViewModel and lets them open a peer's profile or call
 * that peer back. The screen collects the model's entries, loading and error flows, and calls
 * refresh once when it first enters composition. A call-back goes from a row button to startCall,
 * which remembers the peer and call type and then asks for permissions. The permission result
 * calls model.callBack only if microphone access was granted. Each row's subtitle comes from
 * labelFor, which uses formatDuration for answered calls.
 */
package de.obsavel.savechat.ui.calls

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.CallEntry
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.EmptyState
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Anrufliste mit Rückrufen. */
@Composable
fun CallsScreen(
	onOpenFriendProfile: (String) -> Unit,
	model: CallsViewModel = viewModel(),
) {
	val c = SaveChatTheme.colors
	val entries by model.entries.collectAsState()
	val loading by model.loading.collectAsState()
	val error by model.error.collectAsState()

	// Rückruf wartet auf die Mikrofon-Berechtigung (bei Video zusätzlich Kamera).
	var pendingCall by remember { mutableStateOf<Pair<User, Boolean>?>(null) }
	// Only the RECORD_AUDIO grant decides whether model.callBack runs; a CAMERA result for a video
	// call is not checked here.
	val callPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
		val pc = pendingCall
		if (grants[android.Manifest.permission.RECORD_AUDIO] == true && pc != null) {
			model.callBack(pc.first, pc.second)
		}
		// Cleared whether or not the grant succeeded, so a later result cannot replay an earlier,
		// finished request.
		pendingCall = null
	}

	// pendingCall has to be set before launch, because the result callback reads it to know whom
	// to call and whether it is video.
	fun startCall(user: User, video: Boolean) {
		pendingCall = user to video
		callPermLauncher.launch(
			if (video) arrayOf(
				android.Manifest.permission.RECORD_AUDIO,
				android.Manifest.permission.CAMERA,
			) else arrayOf(android.Manifest.permission.RECORD_AUDIO)
		)
	}

	// The Unit key runs the refresh once when the screen enters composition, not on every
	// recomposition.
	LaunchedEffect(Unit) { model.refresh() }

	LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
		item {
			Text(
				"Anrufe",
				color = c.textPrimary,
				style = MaterialTheme.typography.headlineSmall,
				modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp),
			)
		}
		error?.let { item { ErrorBanner(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) } }

		// The empty state waits until loading is false, so it does not flash while the first fetch
		// is still running.
		if (entries.isEmpty() && !loading) {
			item {
				EmptyState(
					icon = Icons.Rounded.Call,
					title = "Noch keine Anrufe",
					hint = "Deine Sprach- und Videoanrufe erscheinen hier.",
				)
			}
		}

		// Rows are keyed by entry id, so each id must be unique, because LazyColumn rejects
		// duplicate keys.
		items(entries, key = { it.id }) { e ->
			CallRow(
				entry = e,
				onOpenContact = { onOpenFriendProfile(e.peer.id) },
				onCall = { video -> startCall(e.peer, video) },
			)
		}
	}
}

@Composable
private fun CallRow(entry: CallEntry, onOpenContact: () -> Unit, onCall: (Boolean) -> Unit) {
	val c = SaveChatTheme.colors
	val peer = entry.peer
	// A call counts as missed only if it was incoming; an outgoing entry flagged missed keeps the
	// normal colour.
	val missed = entry.missed && entry.incoming

	Row(
		Modifier.fillMaxWidth().clickable(onClick = onOpenContact).padding(horizontal = 20.dp, vertical = 10.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Avatar(
			title = peer.displayName,
			avatarUrl = ServiceLocator.api.mediaUrl(peer.avatarUrl),
			size = 46,
			online = peer.online,
			trusted = true,
			dnd = peer.dnd,
		)
		Spacer(Modifier.width(14.dp))
		Column(Modifier.weight(1f)) {
			Text(
				peer.displayName,
				color = if (missed) MaterialTheme.colorScheme.error else c.textPrimary,
				style = MaterialTheme.typography.titleMedium,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
			Spacer(Modifier.height(3.dp))
			Row(verticalAlignment = Alignment.CenterVertically) {
				// The first matching case wins: a missed incoming call is red, another incoming
				// call uses the online colour, and an outgoing call is grey.
				val tone = when {
					missed -> MaterialTheme.colorScheme.error
					entry.incoming -> c.online
					else -> c.textSecondary
				}
				Icon(
					painter = painterResource(R.drawable.ic_call),
					contentDescription = null,
					modifier = Modifier.size(13.dp).rotate(if (entry.incoming) 0f else 180f),
					tint = tone,
				)
				Spacer(Modifier.width(6.dp))
				Text(
					labelFor(entry) + " · " + formatListTime(entry.startedAt),
					color = c.textSecondary,
					style = MaterialTheme.typography.bodySmall,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}
		}
		// The callback flag selects the call type: false starts a voice call and true starts a
		// video call.
		IconButton(onClick = { onCall(false) }) {
			Icon(painterResource(R.drawable.ic_call), contentDescription = "Zurückrufen", modifier = Modifier.size(20.dp), tint = c.accent)
		}
		IconButton(onClick = { onCall(true) }) {
			Icon(painterResource(R.drawable.ic_videocall), contentDescription = "Videoanruf", modifier = Modifier.size(20.dp), tint = c.accent)
		}
	}
}

/**
 * Builds the status text from the status string. Any unlisted status falls into the last branch
 * and reads as missed for incoming calls or no answer for outgoing ones.
 */
private fun labelFor(e: CallEntry): String {
	val type = if (e.video) "Video" else "Anruf"
	return when (e.status) {
		"angenommen" -> type + " · " + formatDuration(e.durationMs)
		"abgelehnt" -> if (e.incoming) "Abgelehnt" else "Abgewiesen"
		"nicht_erreichbar" -> "Nicht erreichbar"
		else -> if (e.incoming) "Verpasst" else "Keine Antwort"
	}
}

private fun formatDuration(ms: Long): String {
	// Whole seconds are truncated. For example, 125400 ms becomes 125 s, which gives 2 minutes and
	// 5 seconds, shown as "2:05 min".
	val s = (ms / 1000).toInt()
	return String.format(java.util.Locale.GERMANY, "%d:%02d min", s / 60, s % 60)
}
