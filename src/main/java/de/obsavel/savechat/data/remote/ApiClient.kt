/*
 * Wraps the chat server's REST endpoints, its websocket and its media URLs as methods of one
 * client. Nearly every endpoint method only builds a path and a body, then goes through get, send
 * or post into call; call reads the server URL and token fresh from the preferences, sends the
 * request and turns any status outside 200..299 into an ApiException via failure. Streaming
 * downloads go through prepare, and raw-body uploads go through upload. The synchronous URL
 * builders cannot suspend, so they read the volatile cachedBase and cachedToken fields, which are
 * kept up to date by the init collector, baseUrl() and cacheToken. The backup token lives only in
 * this instance between unlockBackup and lockBackup.
 */
package de.obsavel.savechat.data.remote

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import de.obsavel.savechat.BuildConfig
import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.model.AddFriendRequest
import de.obsavel.savechat.data.model.AdminReportsResponse
import de.obsavel.savechat.data.model.AdminRequest
import de.obsavel.savechat.data.model.Announcement
import de.obsavel.savechat.data.model.AppVersion
import de.obsavel.savechat.data.model.AuthConfig
import de.obsavel.savechat.data.model.AuthResponse
import de.obsavel.savechat.data.model.BackupFolder
import de.obsavel.savechat.data.model.BackupItem
import de.obsavel.savechat.data.model.BackupPasswordRequest
import de.obsavel.savechat.data.model.BackupStats
import de.obsavel.savechat.data.model.BadgeView
import de.obsavel.savechat.data.model.CallAllowRequest
import de.obsavel.savechat.data.model.CallEntry
import de.obsavel.savechat.data.model.ChangeEmailRequest
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.ChatStorage
import de.obsavel.savechat.data.model.ConnectedDevice
import de.obsavel.savechat.data.model.ContactProfile
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.ConversationFlagRequest
import de.obsavel.savechat.data.model.ConversationOverview
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.CreateGroupRequest
import de.obsavel.savechat.data.model.DeleteAccountRequest
import de.obsavel.savechat.data.model.DeleteMessageRequest
import de.obsavel.savechat.data.model.EditMessageRequest
import de.obsavel.savechat.data.model.EmailCodeRequest
import de.obsavel.savechat.data.model.ErrorResponse
import de.obsavel.savechat.data.model.EventRequest
import de.obsavel.savechat.data.model.FavoriteSong
import de.obsavel.savechat.data.model.FavoriteSongRequest
import de.obsavel.savechat.data.model.ForgotPasswordRequest
import de.obsavel.savechat.data.model.ForwardRequest
import de.obsavel.savechat.data.model.FriendRequest
import de.obsavel.savechat.data.model.FromBackupRequest
import de.obsavel.savechat.data.model.GroupAdminRequest
import de.obsavel.savechat.data.model.GroupInvite
import de.obsavel.savechat.data.model.GroupMembersRequest
import de.obsavel.savechat.data.model.GroupTitleRequest
import de.obsavel.savechat.data.model.Idea
import de.obsavel.savechat.data.model.IdeaCommentRequest
import de.obsavel.savechat.data.model.IdeaDetail
import de.obsavel.savechat.data.model.InvitePreview
import de.obsavel.savechat.data.model.InviteRegenerated
import de.obsavel.savechat.data.model.InviteSettingsRequest
import de.obsavel.savechat.data.model.LinkPreview
import de.obsavel.savechat.data.model.LocationRequest
import de.obsavel.savechat.data.model.LoginRequest
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.MessageInfo
import de.obsavel.savechat.data.model.MyEmail
import de.obsavel.savechat.data.model.MyInvites
import de.obsavel.savechat.data.model.PinRequest
import de.obsavel.savechat.data.model.PointsSummary
import de.obsavel.savechat.data.model.Poll
import de.obsavel.savechat.data.model.PollRequest
import de.obsavel.savechat.data.model.RegisterRequest
import de.obsavel.savechat.data.model.ReminderRequest
import de.obsavel.savechat.data.model.ScreenshotRequest
import de.obsavel.savechat.data.model.SendMessageRequest
import de.obsavel.savechat.data.model.StarRequest
import de.obsavel.savechat.data.model.StarredItem
import de.obsavel.savechat.data.model.StorageInfo
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.StoryReplyRequest
import de.obsavel.savechat.data.model.StoryTextRequest
import de.obsavel.savechat.data.model.StoryView
import de.obsavel.savechat.data.model.TurnCredentials
import de.obsavel.savechat.data.model.UnlockRequest
import de.obsavel.savechat.data.model.UnlockResponse
import de.obsavel.savechat.data.model.UpdateProfileRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.model.VoteRequest
import de.obsavel.savechat.data.model.WebLoginApprove
import de.obsavel.savechat.data.model.WebLoginInfo
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import io.ktor.websocket.DefaultWebSocketSession
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * HTTP/JSON and websocket client of the chat server named by the server URL setting
 * (BuildConfig.SERVER_URL when it is empty). Every call sends `Authorization: Bearer <token>`;
 * a non-2xx answer becomes an [ApiException] with the server's `{"error": …}` text.
 */
class ApiClient(private val prefs: AppPreferences) {

    /** Wire format: unknown keys are skipped, default values are left out. */
    val json = Json { ignoreUnknownKeys = true }

    internal val client = HttpClient(OkHttp) {
        install(WebSockets)
        // Ktor therefore does not throw on error statuses by itself; call checks the status and
        // builds the ApiException from the server's error text instead.
        expectSuccess = false
    }

    // Main-thread readers (URL builders, bearerToken) only see cached values; suspend calls read
    // the setting and the token fresh.
    @Volatile private var cachedBase = BuildConfig.SERVER_URL
    /**
     * Set only through cacheToken. call and prepare never touch it, so until cacheToken runs, the
     * URL builders put an empty token= into their URLs.
     */
    @Volatile private var cachedToken: String? = null
    /**
     * Set by unlockBackup and cleared by lockBackup, never persisted. While it is null, setup
     * drops the bt query pair from requests, but backupFileUrl and backupThumbUrl still append an
     * empty bt=.
     */
    @Volatile private var backupToken: String? = null

    init {
        // This scope is not stored anywhere, so the collection runs for as long as the preference
        // flow emits. Until the first emission, cachedBase holds BuildConfig.SERVER_URL without
        // the trailing-slash trimming that base() applies.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            prefs.serverUrl.collect { cachedBase = base(it) }
        }
    }

    /**
     * The only writer of cachedToken. Whoever changes the session must call this, or media and
     * tile URLs keep the old token.
     */
    fun cacheToken(token: String?) { cachedToken = token }

    /**
     * Returns the cached copy, which can lag behind prefs.currentToken() that the suspend calls
     * use.
     */
    fun bearerToken(): String? = cachedToken

    /** True while the backup unlock token of [unlockBackup] is held. */
    val backupUnlocked: Boolean get() = backupToken != null

    /**
     * Afterwards, query-based backup calls go out without bt, and the backup URL builders carry an
     * empty bt.
     */
    fun lockBackup() { backupToken = null }

    // --- URL builders (no request, no header needed) ---

    /** A media id becomes its download URL with the session token; absolute URLs pass through. */
    fun mediaUrl(idOrUrl: String?): String? {
        // Null, empty and whitespace-only ids all yield null, so callers can pass an optional
        // field straight through.
        if (idOrUrl.isNullOrBlank()) return null
        // Values that are already URLs are returned unchanged: "://" covers http and https, and
        // content: and file: cover local URIs.
        if (idOrUrl.contains("://") || idOrUrl.startsWith("content:") || idOrUrl.startsWith("file:")) return idOrUrl
        // Example: the id "a b" becomes "<base>/api/media/a%20b?token=<cached token>"; with no
        // cached token the URL ends in "token=".
        return "$cachedBase/api/media/${idOrUrl.encodeURLPathPart()}?token=${cachedToken.orEmpty().encodeURLParameter()}"
    }

    /**
     * The page name is percent-escaped as a single path part, e.g. "terms" becomes
     * "<base>/legal/terms".
     */
    fun legalUrl(page: String): String = "$cachedBase/legal/${page.encodeURLPathPart()}"

    /** Needs the Bearer header (the caller's DownloadManager request sets it). */
    fun exportUrl(withFiles: Boolean): String = "$cachedBase/api/me/export?files=$withFiles"

    /** `token` is added to the URL so the image loads without a header. */
    fun linkPreviewImageUrl(url: String): String =
        "$cachedBase/api/link-preview/image?url=${url.encodeURLParameter()}&token=${cachedToken.orEmpty().encodeURLParameter()}"

    /** `token` is added to the URL so the icon loads without a header. */
    fun linkPreviewIconUrl(url: String): String =
        "$cachedBase/api/link-preview/icon?url=${url.encodeURLParameter()}&token=${cachedToken.orEmpty().encodeURLParameter()}"

    /** `token` is added to the URL so the tile loads without a header. */
    fun mapTileUrl(z: Int, x: Int, y: Int): String =
        "$cachedBase/api/tiles/$z/$x/$y.png?token=${cachedToken.orEmpty().encodeURLParameter()}"

    /**
     * The key goes into the query, not the path, so it is escaped with encodeURLParameter; bt is
     * the unlock token held in memory.
     */
    fun backupFileUrl(key: String): String =
        "$cachedBase/api/backup/file?key=${key.encodeURLParameter()}&bt=${backupToken.orEmpty().encodeURLParameter()}"

    /**
     * Same shape as backupFileUrl, only on the thumb endpoint.
     */
    fun backupThumbUrl(key: String): String =
        "$cachedBase/api/backup/thumb?key=${key.encodeURLParameter()}&bt=${backupToken.orEmpty().encodeURLParameter()}"

    // --- Auth, session, account ---

    suspend fun authConfig(): AuthConfig = get("/api/auth/config")
    /**
     * post encodes the request with its serializer and decodes the 2xx body as AuthResponse; a
     * wrong password surfaces as an ApiException.
     */
    suspend fun login(req: LoginRequest): AuthResponse = post("/api/auth/login", req)
    suspend fun register(req: RegisterRequest): AuthResponse = post("/api/auth/register", req)
    /**
     * The response body is ignored; only a non-2xx status has an effect, which is to throw.
     */
    suspend fun forgotPassword(email: String) { send(HttpMethod.Post, "/api/auth/forgot", ForgotPasswordRequest(email)) }
    /**
     * obj builds the body ad hoc, so these three string fields are sent without a request class.
     */
    suspend fun resetPassword(email: String, code: String, password: String): AuthResponse =
        post("/api/auth/reset", obj("email" to email, "code" to code, "password" to password))
    suspend fun changePassword(current: String, password: String): AuthResponse =
        post("/api/auth/password", obj("current" to current, "password" to password))
    suspend fun me(): User = get("/api/me")

    /** Logs [token]'s session out on the server; false instead of an error. */
    suspend fun endSession(token: String): Boolean = quietly(false) {
        // The explicit token overrides the stored one in call, so a session other than the current
        // one can be ended; the token goes both into the header and into the body.
        call(HttpMethod.Post, "/api/auth/logout", token = token, body = jsonBody(obj("token" to token)))
        // Reached only when call did not throw, i.e. on a 2xx status; every failure, including
        // network errors, becomes false through quietly.
        true
    }

    suspend fun registerPushToken(token: String) { send(HttpMethod.Post, "/api/push", obj("token" to token)) }
    /**
     * The same JSON body as registerPushToken, sent with DELETE.
     */
    suspend fun removePushToken(token: String) { send(HttpMethod.Delete, "/api/push", obj("token" to token)) }
    suspend fun deleteAccount(password: String) { send(HttpMethod.Post, "/api/me/delete", DeleteAccountRequest(password)) }
    suspend fun connectedDevices(): List<ConnectedDevice> = get("/api/me/devices")
    /**
     * Uses call directly because DELETE has no body here; the answer is the device list that
     * remains, decoded by read.
     */
    suspend fun revokeDevice(id: String): List<ConnectedDevice> = call(HttpMethod.Delete, "/api/me/devices/${seg(id)}").read()
    suspend fun myEmail(): MyEmail = get("/api/me/email")
    /**
     * code may be null; ChangeEmailRequest carries it as given.
     */
    suspend fun changeEmail(email: String, password: String, code: String?): MyEmail =
        send(HttpMethod.Put, "/api/me/email", ChangeEmailRequest(email, password, code)).read()
    suspend fun emailCode(email: String) { send(HttpMethod.Post, "/api/me/email/code", EmailCodeRequest(email)) }
    suspend fun webLoginInfo(code: String): WebLoginInfo = get("/api/weblogin/${seg(code)}")
    /**
     * Sends exactly the same GET as webLoginInfo, with the token as the path part.
     */
    suspend fun resolveWebLogin(token: String): WebLoginInfo = webLoginInfo(token)
    suspend fun approveWebLogin(code: String) { send(HttpMethod.Post, "/api/weblogin/approve", WebLoginApprove(code)) }

    // --- Profile, badges, invites, privacy ---

    suspend fun updateProfile(
        displayName: String? = null,
        status: String? = null,
        showLastSeen: Boolean? = null,
        dnd: Boolean? = null,
        birthday: String? = null,
        mood: String? = null,
        moodEmoji: String? = null,
        moodHours: Int? = null,
    ): User = send(
        HttpMethod.Patch, "/api/me",
        UpdateProfileRequest(displayName, status, showLastSeen, dnd, birthday, mood, moodEmoji, moodHours),
    ).read()

    /**
     * A null url is sent as an empty string, never as JSON null.
     */
    suspend fun updateFavoriteSong(url: String?): User = send(HttpMethod.Put, "/api/me/song", FavoriteSongRequest(url.orEmpty())).read()
    suspend fun previewFavoriteSong(url: String): FavoriteSong = post("/api/me/song/preview", FavoriteSongRequest(url))

    /**
     * The stream is passed as a factory, not as an open stream, so StreamBodyContent decides when
     * to open it; name and mime travel in the query because the body is the raw file.
     */
    suspend fun uploadAvatar(fileName: String, mimeType: String, length: Long, openStream: () -> InputStream): User =
        upload("/api/me/avatar", length, mimeType, openStream, "name" to fileName, "mime" to mimeType).read()

    suspend fun uploadAvatar(context: Context, uri: Uri): User {
        // Name, MIME type and size come from the content resolver; the size can be -1 when the
        // resolver does not report one.
        val f = picked(context, uri)
        return uploadAvatar(f.name, f.mime, f.size) { open(context, uri) }
    }

    /**
     * The MIME type is always image/jpeg, so callers must hand over JPEG data.
     */
    suspend fun uploadCover(length: Long, openStream: () -> InputStream): User =
        upload("/api/me/cover", length, "image/jpeg", openStream).read()

    suspend fun removeCover(): User = call(HttpMethod.Delete, "/api/me/cover").read()
    suspend fun myBadges(): List<BadgeView> = get("/api/me/badges")
    suspend fun redeemBadge(code: String): BadgeView = post("/api/badges/redeem", obj("code" to code))
    suspend fun myInvites(): MyInvites = get("/api/me/invites")
    suspend fun renewInvites(): InviteRegenerated = call(HttpMethod.Post, "/api/me/invites/renew").read()
    /**
     * Sends the same POST as renewInvites.
     */
    suspend fun regenerateInvite(): InviteRegenerated = renewInvites()
    suspend fun setInviteAutoFriend(on: Boolean): MyInvites = send(HttpMethod.Put, "/api/me/invites", InviteSettingsRequest(on)).read()
    suspend fun callAllowList(): List<String> = get("/api/me/call-allow")
    suspend fun setCallAllowed(userId: String, allowed: Boolean): List<String> =
        send(HttpMethod.Put, "/api/me/call-allow", CallAllowRequest(userId, allowed)).read()
    suspend fun contactProfile(userId: String): ContactProfile = get("/api/users/${seg(userId)}/profile")
    suspend fun blockedUsers(): List<User> = get("/api/blocks")
    /**
     * Answers are not read, but a non-2xx status still throws from call.
     */
    suspend fun blockUser(userId: String) { call(HttpMethod.Post, "/api/blocks/${seg(userId)}") }
    suspend fun unblockUser(userId: String) { call(HttpMethod.Delete, "/api/blocks/${seg(userId)}") }
    suspend fun reportUser(userId: String, reason: String, note: String) {
        send(HttpMethod.Post, "/api/users/${seg(userId)}/report", obj("reason" to reason, "note" to note))
    }
    suspend fun storage(): StorageInfo = get("/api/me/storage")
    suspend fun storageByChat(): List<ChatStorage> = get("/api/me/storage/chats")
    /** Punktestand für die Punkte-Karte der Chatliste; ein `points`-Frame meldet Änderungen. */
    suspend fun points(): PointsSummary = get("/api/me/points")

    // --- Friends ---

    suspend fun friends(): List<User> = get("/api/friends")
    suspend fun incomingRequests(): List<FriendRequest> = get("/api/friends/requests")
    /**
     * The query string is sent as the q parameter, escaped by Ktor's parameter().
     */
    suspend fun searchUsers(query: String): List<User> = get("/api/users/search", "q" to query)
    suspend fun sendFriendRequest(username: String) { send(HttpMethod.Post, "/api/friends/requests", AddFriendRequest(username)) }
    suspend fun acceptRequest(id: String) { call(HttpMethod.Post, "/api/friends/requests/${seg(id)}/accept") }
    suspend fun declineRequest(id: String) { call(HttpMethod.Post, "/api/friends/requests/${seg(id)}/decline") }

    // --- Conversations and messages ---

    suspend fun conversations(): List<Conversation> = get("/api/conversations")
    /**
     * The peer id goes in the body, and the server's conversation for that peer is returned.
     */
    suspend fun openConversation(peerId: String): Conversation = post("/api/conversations", CreateConversationRequest(peerId))
    /**
     * A null include is dropped by setup, so the plain history endpoint is hit without the
     * parameter.
     */
    suspend fun messages(conversationId: String, include: String?): List<Message> =
        get("/api/conversations/${seg(conversationId)}/messages", "include" to include)
    suspend fun sendMessage(conversationId: String, text: String, replyTo: String?): Message =
        post("/api/conversations/${seg(conversationId)}/messages", SendMessageRequest(text, replyTo))
    /**
     * Errors are swallowed by quietly; the trailing Unit gives the lambda the type Unit, to match
     * the fallback.
     */
    suspend fun markRead(conversationId: String) = quietly(Unit) { call(HttpMethod.Post, "/api/conversations/${seg(conversationId)}/read"); Unit }
    /** Status 410 = already opened. */
    suspend fun openViewOnce(messageId: String): Message = call(HttpMethod.Post, "/api/messages/${seg(messageId)}/open").read()
    /** Sends the flag both as body and as the `forAll` query. */
    suspend fun deleteMessage(messageId: String, forAll: Boolean) {
        // Only null values are dropped from the query, so forAll=false is sent too, not just true.
        send(HttpMethod.Delete, "/api/messages/${seg(messageId)}", DeleteMessageRequest(forAll), "forAll" to forAll)
    }
    suspend fun editMessage(messageId: String, text: String): Message =
        send(HttpMethod.Patch, "/api/messages/${seg(messageId)}", EditMessageRequest(text)).read()
    suspend fun forwardMessage(messageId: String, conversationId: String) {
        send(HttpMethod.Post, "/api/messages/${seg(messageId)}/forward", ForwardRequest(conversationId))
    }
    suspend fun starMessage(messageId: String, starred: Boolean) {
        send(HttpMethod.Put, "/api/messages/${seg(messageId)}/star", StarRequest(starred))
    }
    /**
     * A null messageId is serialized into PinRequest as given.
     */
    suspend fun pinMessage(conversationId: String, messageId: String?) {
        send(HttpMethod.Put, "/api/conversations/${seg(conversationId)}/pin", PinRequest(messageId))
    }
    suspend fun searchMessages(conversationId: String, query: String): List<Message> =
        get("/api/conversations/${seg(conversationId)}/search", "q" to query)
    /**
     * A null filter leaves the parameter out entirely.
     */
    suspend fun searchAllMessages(query: String, filter: String?): List<StarredItem> = get("/api/search", "q" to query, "filter" to filter)
    suspend fun starred(): List<StarredItem> = get("/api/starred")
    suspend fun messageInfo(messageId: String): MessageInfo = get("/api/messages/${seg(messageId)}/info")
    suspend fun remindMessage(messageId: String, at: Long) {
        send(HttpMethod.Post, "/api/messages/${seg(messageId)}/remind", ReminderRequest(at))
    }
    /**
     * Coordinates and the optional reply target travel as one LocationRequest body.
     */
    suspend fun sendLocation(conversationId: String, latitude: Double, longitude: Double, replyTo: String?) {
        send(HttpMethod.Post, "/api/conversations/${seg(conversationId)}/location", LocationRequest(latitude, longitude, replyTo))
    }
    suspend fun linkPreview(url: String): LinkPreview = get("/api/link-preview", "url" to url)
    /**
     * The flag name is free text chosen by the caller; the updated Conversation is returned.
     */
    suspend fun setConversationFlag(conversationId: String, field: String, value: Boolean): Conversation =
        post("/api/conversations/${seg(conversationId)}/flags", ConversationFlagRequest(field, value))
    suspend fun conversationOverview(conversationId: String): ConversationOverview =
        get("/api/conversations/${seg(conversationId)}/overview")
    suspend fun setScreenshotsBlocked(conversationId: String, blocked: Boolean): Conversation =
        send(HttpMethod.Put, "/api/conversations/${seg(conversationId)}/screenshots", ScreenshotRequest(blocked)).read()

    /**
     * prepare does not check the status itself; the response stays open only inside execute, where
     * writeMediaTo copies the body into out, and its Long result is returned.
     */
    suspend fun downloadMedia(mediaId: String, out: OutputStream): Long =
        prepare("/api/media/${seg(mediaId)}").execute { it.writeMediaTo(out) }

    /** Voice notes and other files made by the app: raw body, metadata in the query. */
    suspend fun sendChatMedia(
        conversationId: String,
        fileName: String,
        mimeType: String,
        length: Long,
        voiceDurationMs: Long = 0,
        waveform: String? = null,
        openStream: () -> InputStream,
    ) {
        // Query values that turn out null are left out. Example: "audio/mp4" with a duration of 0
        // and no waveform sends only name and kind=audio, because takeIf turns the 0 into null.
        upload(
            "/api/conversations/${seg(conversationId)}/media", length, mimeType, openStream,
            "name" to fileName, "kind" to kindOf(mimeType),
            "durationMs" to voiceDurationMs.takeIf { it > 0 }, "waveform" to waveform,
        )
    }

    /** A picked file: name, type and size come from the content resolver. */
    suspend fun sendPickedChatMedia(
        context: Context,
        conversationId: String,
        uri: Uri,
        caption: String = "",
        viewOnce: Boolean = false,
        ttlSeconds: Long? = null,
        hideForMe: Boolean = false,
    ) {
        // Read before the upload so the size and MIME type can go into the request; an unknown
        // size stays -1.
        val f = picked(context, uri)
        // Defaults stay off the wire: an empty caption, viewOnce=false, a null ttl and hide=false
        // all become null and are omitted; set flags are sent as "true".
        upload(
            "/api/conversations/${seg(conversationId)}/media", f.size, f.mime, { open(context, uri) },
            "name" to f.name, "kind" to kindOf(f.mime), "caption" to caption.ifEmpty { null },
            "viewOnce" to viewOnce.takeIf { it }, "ttl" to ttlSeconds, "hide" to hideForMe.takeIf { it },
        )
    }

    // --- Groups ---

    suspend fun createGroup(title: String, memberIds: List<String>): Conversation = post("/api/groups", CreateGroupRequest(title, memberIds))
    /**
     * PUT with a body, read back as the updated group.
     */
    suspend fun setGroupTitle(conversationId: String, title: String): Conversation =
        send(HttpMethod.Put, "/api/groups/${seg(conversationId)}/title", GroupTitleRequest(title)).read()
    suspend fun addGroupMembers(conversationId: String, userIds: List<String>): Conversation =
        post("/api/groups/${seg(conversationId)}/members", GroupMembersRequest(userIds))
    /**
     * Both ids are escaped as separate path parts.
     */
    suspend fun removeGroupMember(conversationId: String, userId: String): Conversation =
        call(HttpMethod.Delete, "/api/groups/${seg(conversationId)}/members/${seg(userId)}").read()
    suspend fun setGroupAdmin(conversationId: String, userId: String, admin: Boolean): Conversation =
        send(HttpMethod.Put, "/api/groups/${seg(conversationId)}/members/${seg(userId)}/admin", GroupAdminRequest(admin)).read()
    /**
     * The same pick-and-stream path as uploadAvatar(context, uri), but with no name or mime query.
     */
    suspend fun uploadGroupAvatar(conversationId: String, context: Context, uri: Uri): Conversation {
        val f = picked(context, uri)
        return upload("/api/groups/${seg(conversationId)}/avatar", f.size, f.mime, { open(context, uri) }).read()
    }
    suspend fun leaveGroup(conversationId: String) { call(HttpMethod.Post, "/api/groups/${seg(conversationId)}/leave") }
    /**
     * POST without a body, which returns the new invite.
     */
    suspend fun renewGroupInvite(conversationId: String): GroupInvite = call(HttpMethod.Post, "/api/groups/${seg(conversationId)}/invite").read()
    suspend fun disableGroupInvite(conversationId: String) { call(HttpMethod.Delete, "/api/groups/${seg(conversationId)}/invite") }
    suspend fun invitePreview(token: String): InvitePreview = get("/api/invites/${seg(token)}")
    /**
     * Returns the joined group conversation as the server reports it.
     */
    suspend fun joinByInvite(token: String): Conversation = call(HttpMethod.Post, "/api/invites/${seg(token)}/join").read()

    // --- Polls, events, stories, ideas, announcements, admin ---

    suspend fun createPoll(conversationId: String, req: PollRequest): Poll = post("/api/conversations/${seg(conversationId)}/polls", req)
    suspend fun poll(id: String): Poll = get("/api/polls/${seg(id)}")
    /**
     * All chosen option ids go in one request, and the updated Poll is returned.
     */
    suspend fun vote(pollId: String, optionIds: List<String>): Poll = post("/api/polls/${seg(pollId)}/vote", VoteRequest(optionIds))
    /**
     * Uses call because closing has no body.
     */
    suspend fun closePoll(pollId: String): Poll = call(HttpMethod.Post, "/api/polls/${seg(pollId)}/close").read()

    suspend fun events(): List<ChatEvent> = get("/api/events")
    suspend fun event(id: String): ChatEvent = get("/api/events/${seg(id)}")
    suspend fun createEvent(conversationId: String, req: EventRequest): ChatEvent = post("/api/conversations/${seg(conversationId)}/events", req)
    suspend fun updateEvent(id: String, req: EventRequest): ChatEvent = send(HttpMethod.Put, "/api/events/${seg(id)}", req).read()
    /**
     * status is sent as a JSON string through obj.
     */
    suspend fun rsvpEvent(id: String, status: String): ChatEvent = post("/api/events/${seg(id)}/rsvp", obj("status" to status))
    /**
     * DELETE still returns the event, which read decodes.
     */
    suspend fun cancelEvent(id: String): ChatEvent = call(HttpMethod.Delete, "/api/events/${seg(id)}").read()

    suspend fun stories(): List<StoryGroup> = get("/api/stories")
    /**
     * Failures are swallowed like in markRead, so opening a story never breaks on the view report.
     */
    suspend fun viewStory(storyId: String) = quietly(Unit) { call(HttpMethod.Post, "/api/stories/${seg(storyId)}/view"); Unit }
    suspend fun storyViews(storyId: String): List<StoryView> = get("/api/stories/${seg(storyId)}/views")
    suspend fun postStoryText(text: String, background: String) { send(HttpMethod.Post, "/api/stories/text", StoryTextRequest(text, background)) }
    suspend fun postStoryMedia(context: Context, uri: Uri, text: String) {
        val f = picked(context, uri)
        // An empty text is omitted from the query.
        upload("/api/stories/media", f.size, f.mime, { open(context, uri) }, "text" to text.ifEmpty { null })
    }
    suspend fun replyToStory(storyId: String, text: String) { send(HttpMethod.Post, "/api/stories/${seg(storyId)}/reply", StoryReplyRequest(text)) }
    suspend fun deleteStory(storyId: String) { call(HttpMethod.Delete, "/api/stories/${seg(storyId)}") }

    /** `GET /api/ideas` -> the ideas the user may see (reloadIdeas, ui/ideas). */
    suspend fun ideas(): List<Idea> = get("/api/ideas")
    /**
     * The answer is the full IdeaDetail of the new idea, not only the idea.
     */
    suspend fun submitIdea(title: String, body: String): IdeaDetail = post("/api/ideas", obj("title" to title, "body" to body))
    suspend fun idea(id: String): IdeaDetail = get("/api/ideas/${seg(id)}")
    /**
     * Returns the whole thread again after the comment is added.
     */
    suspend fun commentIdea(ideaId: String, text: String): IdeaDetail = post("/api/ideas/${seg(ideaId)}/comments", IdeaCommentRequest(text))
    suspend fun deleteIdeaComment(commentId: String) { call(HttpMethod.Delete, "/api/ideas/comments/${seg(commentId)}") }
    suspend fun deleteIdea(id: String) { call(HttpMethod.Delete, "/api/ideas/${seg(id)}") }

    suspend fun unseenAnnouncements(): List<Announcement> = get("/api/announcements/unseen")
    /**
     * Best effort: an error leaves the announcement unmarked and does not throw.
     */
    suspend fun markAnnouncementSeen(id: String) = quietly(Unit) { call(HttpMethod.Post, "/api/announcements/${seg(id)}/seen"); Unit }

    /**
     * The admin password travels in the POST body of this read request.
     */
    suspend fun adminReports(password: String): AdminReportsResponse = post("/api/admin/reports", AdminRequest(password))
    suspend fun setReportHandled(password: String, reportId: String, handled: Boolean) {
        // obj keeps handled as a JSON boolean, not as the string "true".
        send(HttpMethod.Post, "/api/admin/reports/${seg(reportId)}", obj("password" to password, "handled" to handled))
    }

    // --- Backup. Calls that read the backup send the unlock token as the `bt` query too. ---

    /** Returns whether the user is an admin; the unlock token stays in memory. */
    suspend fun unlockBackup(password: String): Boolean {
        // post throws on a non-2xx status, so a wrong password leaves any earlier backupToken
        // untouched.
        val r: UnlockResponse = post("/api/backup/unlock", UnlockRequest(password))
        // From here on, queries add bt and the backup URL builders use this token.
        backupToken = r.token
        return r.admin
    }
    /**
     * current may be null; it is sent inside BackupPasswordRequest as given.
     */
    suspend fun setBackupPassword(password: String, current: String?) {
        send(HttpMethod.Put, "/api/backup/password", BackupPasswordRequest(password, current))
    }
    /** Status 403 = locked. */
    suspend fun backupFolders(): List<BackupFolder> = get("/api/backup/folders", "bt" to backupToken)
    /**
     * Paging is done with limit and offset. A null folder or a missing unlock token leaves that
     * parameter out, while sort and asc are always sent.
     */
    suspend fun backupItems(folder: String?, limit: Int, offset: Int, sort: String = "date", asc: Boolean = false): List<BackupItem> =
        get("/api/backup/items", "folder" to folder, "limit" to limit, "offset" to offset, "sort" to sort, "asc" to asc, "bt" to backupToken)
    /**
     * The same streaming pattern as downloadMedia; key and bt go in the query.
     */
    suspend fun downloadBackup(key: String, out: OutputStream): Long =
        prepare("/api/backup/file", "key" to key, "bt" to backupToken).execute { it.writeBackupTo(out) }
    /**
     * Takes a key from the unlocked backup and returns the updated User.
     */
    suspend fun avatarFromBackup(key: String): User = post("/api/backup/avatar", FromBackupRequest(key), "bt" to backupToken)
    suspend fun sendBackupToChat(conversationId: String, key: String) {
        // The key is in the body and bt in the query, into the given chat.
        send(HttpMethod.Post, "/api/conversations/${seg(conversationId)}/from-backup", FromBackupRequest(key), "bt" to backupToken)
    }

    /** `GET /api/backup/stats` -> BackupStats (count, totalBytes, lastAt of the user's backup). */
    suspend fun backupStats(): BackupStats = get("/api/backup/stats")

    /**
     * `GET /api/backup/exists?folder=&name=&size=` -> `{"exists": Boolean}`, whether the
     * backup already holds this file, so it is not uploaded again.
     */
    suspend fun backupExists(folder: String, name: String, size: Long): Boolean =
        get<JsonObject>("/api/backup/exists", "folder" to folder, "name" to name, "size" to size)["exists"]
            ?.let { (it as? JsonPrimitive)?.content == "true" } == true

    /**
     * `POST /api/backup/files?folder=&name=&takenAt=` with the raw file as body
     * (Content-Type = its MIME type) -> BackupItem.
     */
    suspend fun uploadBackup(folder: String, name: String, mimeType: String, length: Long, takenAt: Long, openStream: () -> InputStream): BackupItem =
        upload("/api/backup/files", length, mimeType, openStream, "folder" to folder, "name" to name, "takenAt" to takenAt).read()

    // --- Calls, realtime, update ---

    /** Null when the server gives none or cannot be reached. */
    suspend fun turnCredentials(): TurnCredentials? = quietly(null) { get<TurnCredentials>("/api/turn") }
    /** `GET /api/calls` -> the own call history, newest first. */
    suspend fun calls(): List<CallEntry> = get("/api/calls")

    /** The websocket `/ws`, authorised by `?token=` and the Bearer header; returns when it closes. */
    suspend fun openSocket(block: suspend (DefaultWebSocketSession) -> Unit) {
        // The token is read fresh from the preferences, not from cachedToken.
        val token = prefs.currentToken()
        // Without a token, require throws IllegalArgumentException with this message before any
        // connection is tried.
        require(!token.isNullOrBlank()) { "Nicht angemeldet." }
        val url = baseUrl().replaceFirst(Regex("^http"), "ws") + "/ws?token=" + token.encodeURLParameter()
        // webSocket suspends while block runs, and the session ends when block returns.
        client.webSocket(url, request = { header(HttpHeaders.Authorization, "Bearer $token") }) { block(this) }
    }

    suspend fun appVersion(): AppVersion = get("/api/app/version")

    suspend fun downloadUpdate(out: OutputStream, onProgress: (Long, Long) -> Unit) {
        // onProgress is handed to writeUpdateTo unchanged; as with the other streams, the status
        // is not checked here.
        prepare("/api/app/apk").execute { it.writeUpdateTo(out, onProgress) }
    }

    // --- Plumbing ---

    private fun base(setting: String) = setting.ifBlank { BuildConfig.SERVER_URL }.trimEnd('/')

    /**
     * Reads the current setting once and also refreshes cachedBase, so the URL builders catch up
     * after any request.
     */
    private suspend fun baseUrl(): String = base(prefs.serverUrl.first()).also { cachedBase = it }

    /**
     * Escapes an id for use as one path part.
     */
    private fun seg(id: String) = id.encodeURLPathPart()

    /**
     * Shared by call and prepare: absolute URL, then query, then auth.
     */
    private fun HttpRequestBuilder.setup(base: String, path: String, query: Array<out Pair<String, Any?>>, token: String?) {
        url(base + path)
        // Each non-null value is added via Ktor's parameter(), which formats it with toString,
        // e.g. 20 becomes "20" and false becomes "false".
        query.forEach { (k, v) -> if (v != null) parameter(k, v) }
        // A blank or null token sends no Authorization header at all.
        if (!token.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * query is vararg before token and body, so those two can only be passed by name.
     */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        vararg query: Pair<String, Any?>,
        token: String? = null,
        body: (HttpRequestBuilder.() -> Unit)? = null,
    ): HttpResponse {
        val base = baseUrl()
        // An explicit token (as in endSession) wins over the stored session token.
        val auth = token ?: prefs.currentToken()
        val response = client.request {
            this.method = method
            setup(base, path, query, auth)
            // The body lambda runs after setup, so it only adds content and cannot lose the URL or
            // the header.
            body?.invoke(this)
        }
        // Example: 204 passes and 404 throws; the body is read for the message only on failure.
        if (response.status.value !in 200..299) throw failure(response)
        return response
    }

    /** A GET whose body is streamed by the caller's `execute`. */
    private suspend fun prepare(path: String, vararg query: Pair<String, Any?>): HttpStatement {
        // The same base and token lookup as call, but nothing is sent until the caller runs
        // execute.
        val base = baseUrl()
        val auth = prefs.currentToken()
        return client.prepareRequest { setup(base, path, query, auth) }
    }

    private suspend fun failure(response: HttpResponse): ApiException {
        // Any body that is not JSON or lacks the error field makes decoding fail, which yields
        // null.
        val text = runCatching { json.decodeFromString(ErrorResponse.serializer(), response.bodyAsText()).error }.getOrNull()
        // Example: an HTML 502 page becomes ApiException(502, "Serverfehler (502).").
        return ApiException(response.status.value, text ?: "Serverfehler (${response.status.value}).")
    }

    /**
     * B is reified so encodeToString finds its serializer; the body is encoded once, when the
     * lambda is created.
     */
    private inline fun <reified B> jsonBody(value: B): HttpRequestBuilder.() -> Unit =
        { setBody(TextContent(json.encodeToString(value), ContentType.Application.Json)) }

    /**
     * Reads the whole body as text and decodes it to the reified type T.
     */
    private suspend inline fun <reified T> HttpResponse.read(): T = json.decodeFromString(bodyAsText())

    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): T =
        call(HttpMethod.Get, path, *query).read()

    private suspend inline fun <reified B> send(method: HttpMethod, path: String, body: B, vararg query: Pair<String, Any?>): HttpResponse =
        call(method, path, *query, body = jsonBody(body))

    /**
     * POST with a JSON body, decoding the answer as T.
     */
    private suspend inline fun <reified B, reified T> post(path: String, body: B, vararg query: Pair<String, Any?>): T =
        send(HttpMethod.Post, path, body, *query).read()

    /**
     * The raw body from StreamBodyContent replaces JSON here; metadata must travel in the query.
     */
    private suspend fun upload(
        path: String,
        length: Long,
        mimeType: String,
        openStream: () -> InputStream,
        vararg query: Pair<String, Any?>,
    ): HttpResponse = call(HttpMethod.Post, path, *query, body = { setBody(StreamBodyContent(length, mimeType, openStream)) })

    /**
     * Booleans and numbers stay typed JSON values and everything else becomes a string, so
     * obj("handled" to true) gives {"handled":true}; a null value becomes JSON null.
     */
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(
        pairs.associate { (k, v) ->
            k to when (v) {
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v?.toString())
            }
        }
    )

    /** For the calls whose callers do not catch: any failure but cancellation gives [fallback]. */
    private suspend fun <T> quietly(fallback: T, block: suspend () -> T): T = try {
        // Rethrowing cancellation keeps coroutine cancellation working; every other Throwable,
        // including Errors, is turned into the fallback.
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        fallback
    }

    /**
     * The file name, MIME type and size of a picked URI; the size is -1 when unknown.
     */
    private class Picked(val name: String, val mime: String, val size: Long)

    /**
     * Resolver queries block, so they run on the IO dispatcher.
     */
    private suspend fun picked(context: Context, uri: Uri): Picked = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        var name: String? = null
        var size = -1L
        /**
         * A resolver that throws is ignored, and the fallbacks below take over.
         */
        runCatching {
            // Column index 0 is DISPLAY_NAME and index 1 is SIZE, matching the projection order.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0)
                    // A null SIZE column leaves size at -1.
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        /**
         * Falls back to the last URI segment, and otherwise to "datei".
         */
        val fileName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "datei"
        /**
         * The resolver's type wins; otherwise the extension decides, e.g. "IMG.JPG" becomes "jpg"
         * and then image/jpeg; a name without a dot ends at application/octet-stream.
         */
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        /**
         * Only file: URIs get a size from the file system; content URIs without SIZE stay at -1.
         */
        if (size < 0 && uri.scheme == "file") size = uri.path?.let { java.io.File(it).length() } ?: -1
        Picked(fileName, mime, size)
    }

    /**
     * A null stream from the resolver becomes an IllegalStateException with this message.
     */
    private fun open(context: Context, uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: error("Datei nicht lesbar")

    /**
     * Maps a MIME type to the kind query value, e.g. "video/mp4" becomes video and
     * "application/pdf" becomes file.
     */
    private fun kindOf(mime: String) = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }
}
