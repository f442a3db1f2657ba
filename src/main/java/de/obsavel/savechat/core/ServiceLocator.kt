/*
 * Builds and holds the app's single set of shared services from the application context, passing
 * services built earlier into the constructors of later ones. The repositories, socket and call
 * managers share one coroutine scope. In that scope, init also starts three long-running jobs:
 * token syncing, resuming pending logouts and reacting to ended sessions. When a session ends,
 * calls, chats, friends and events are torn down before a one-shot signal reaches observers. The
 * lateinit properties can only be read after init has run; reading them earlier throws.
 */
package de.obsavel.savechat.core

import android.content.Context
import android.util.Log

import de.obsavel.savechat.data.call.CallManager
import de.obsavel.savechat.data.call.GroupCallManager
import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.local.ChatCache
import de.obsavel.savechat.data.media.MediaSaver
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ChatSocket
import de.obsavel.savechat.data.repository.AnnouncementRepository
import de.obsavel.savechat.data.repository.AuthRepository
import de.obsavel.savechat.data.repository.BackupRepository
import de.obsavel.savechat.data.repository.ChatRepository
import de.obsavel.savechat.data.repository.EventRepository
import de.obsavel.savechat.data.repository.FriendRepository
import de.obsavel.savechat.data.repository.RestoreRepository
import de.obsavel.savechat.data.repository.StoryRepository
import de.obsavel.savechat.data.update.UpdateManager
import de.obsavel.savechat.service.PendingSessionLogouts
import de.obsavel.savechat.ui.share.SharedContent

import java.io.IOException

import kotlin.jvm.Volatile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

object ServiceLocator {
    lateinit var appContext: Context
        private set
    lateinit var appScope: CoroutineScope
        private set
    lateinit var prefs: AppPreferences
        private set
    lateinit var cache: ChatCache
        private set
    lateinit var api: ApiClient
        private set
    internal lateinit var pendingSessionLogouts: PendingSessionLogouts
        private set
    lateinit var socket: ChatSocket
        private set
    lateinit var auth: AuthRepository
        private set
    lateinit var friends: FriendRepository

    lateinit var chats: ChatRepository
        private set
    lateinit var backup: BackupRepository
        private set
    lateinit var restore: RestoreRepository
        private set
    lateinit var updates: UpdateManager
        private set
    lateinit var mediaSaver: MediaSaver
        private set
    lateinit var stories: StoryRepository
    lateinit var events: EventRepository
        private set
    lateinit var announcements: AnnouncementRepository
        private set
    lateinit var calls: CallManager
    lateinit var groupCalls: GroupCallManager
        private set
    val pendingChat = MutableStateFlow<String?>(null)
    /**
     * Conflated, so several session ends sent before anyone receives them collapse into one
     * pending signal. Because it is read through receiveAsFlow, each signal reaches only one
     * collector.
     */
    private val sessionEndEvents = Channel<Unit>(Channel.CONFLATED)

    /** Einmaliges Ereignis beim Sitzungsende; wird nicht dauerhaft gehalten. */
    val sessionEnded = sessionEndEvents.receiveAsFlow()
    val inPictureInPicture = MutableStateFlow(false)
    val pendingInvite = MutableStateFlow<String?>(null)

    /** Ausstehender geteilter Inhalt. */
    val pendingShare = MutableStateFlow<SharedContent?>(null)

    /** Wahr, wenn die App im Vordergrund ist. */
    @Volatile var appInForeground = false

    /**
     * Can be called more than once. Each call refreshes appContext, but once api exists everything
     * else is skipped, so the services are built only on the first call. The construction order
     * matters because each constructor takes services created above it.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (::api.isInitialized) return
        // SupervisorJob keeps one failing job from cancelling the scope's other jobs, and the work
        // runs on the Default dispatcher.
        appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        prefs = AppPreferences(context.applicationContext)
        cache = ChatCache(context.applicationContext)
        api = ApiClient(prefs)
        pendingSessionLogouts = PendingSessionLogouts(appContext)
        socket = ChatSocket(api, appScope, prefs)
        auth = AuthRepository(api, prefs)
        friends = FriendRepository(api)
        chats = ChatRepository(api, socket, prefs, cache, appScope)
        backup = BackupRepository(context.applicationContext, api, appScope)
        restore = RestoreRepository(context.applicationContext, api, appScope)
        updates = UpdateManager(context.applicationContext, api, appScope)
        mediaSaver = MediaSaver(context.applicationContext, api, prefs, socket, appScope)
        stories = StoryRepository(api, socket, appScope)
        events = EventRepository(api, socket, appScope)
        announcements = AnnouncementRepository(api, socket, appScope)
        // Resolves a user id lazily each time it is called: first in the current friends list,
        // then among conversation peers. It gives null if neither matches.
        calls = CallManager(context.applicationContext, socket, prefs, appScope) { id ->
            friends.friends.value.firstOrNull { it.id == id }
                ?: chats.conversations.value.firstOrNull { it.peer.id == id }?.peer
        }
        // Uses the same lookup order, but searches the members of every conversation instead of
        // single peers.
        groupCalls = GroupCallManager(context.applicationContext, socket, calls, appScope) { id ->
            friends.friends.value.firstOrNull { it.id == id }
                ?: chats.conversations.value.asSequence()
                    .flatMap { it.members }
                    .firstOrNull { it.user.id == id }
                    ?.user
        }

        // Every token emitted by prefs is pushed into the api client's cache, so the cache follows
        // each token change.
        appScope.launch { prefs.token.collect { api.cacheToken(it) } }
        appScope.launch {
            // An IOException while resuming is only logged and not rethrown.
            try {
                pendingSessionLogouts.resume()
            } catch (error: IOException) {
                Log.w("SessionLogoutJob", "Ausstehende Abmeldungen konnten nicht gelesen werden.")
            }
        }
        appScope.launch {
            // If expireSession returns false, the event is ignored. Otherwise teardown and
            // clearing pendingChat finish before the signal is sent, so observers only see
            // already-reset state.
            socket.endedSession.collect { sessionId ->
                if (!auth.expireSession(sessionId)) return@collect
                calls.hangUp()
                groupCalls.decline()
                groupCalls.leave()
                chats.stop()
                friends.clear()
                events.clear()
                pendingChat.value = null
                sessionEndEvents.send(Unit)
            }
        }
    }
}
