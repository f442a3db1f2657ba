package de.obsavel.savechat.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import de.obsavel.savechat.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences file (settings/datastore/savechat.preferences_pb). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "savechat")

/** Persisted session (token + user) and user preferences. */
class AppPreferences(private val context: Context) {

    /**
     * These strings are the on-disk key names. Renaming one makes its previously stored value
     * unreadable.
     */
    private object Keys {
        val TOKEN = stringPreferencesKey("auth_token")
        val USER_ID = stringPreferencesKey("user_id")
        val USER_NAME = stringPreferencesKey("user_name")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val THEME = stringPreferencesKey("theme_mode")
        val SERVER_URL = stringPreferencesKey("server_url")
        val BACKUP_IMAGES = booleanPreferencesKey("backup_images")
        val BACKUP_VIDEOS = booleanPreferencesKey("backup_videos")
        val ACCENT = stringPreferencesKey("accent_color")
        val CHAT_BACKGROUND = stringPreferencesKey("chat_background")
        val SAVE_IMAGES = booleanPreferencesKey("save_images")
        val SAVE_VIDEOS = booleanPreferencesKey("save_videos")
        val TURN_URL = stringPreferencesKey("turn_url")
        val TURN_USER = stringPreferencesKey("turn_user")
        val TURN_PASSWORD = stringPreferencesKey("turn_password")
        val BACKUP_ENABLED = booleanPreferencesKey("backup_enabled")
        val BACKUP_ANNOUNCED = booleanPreferencesKey("backup_announced")
    }

    private val appBackgroundKey = stringPreferencesKey("app_background")
    private val pinnedPeopleKey = stringPreferencesKey("pinned_people")
    private val homeTabsKey = stringPreferencesKey("home_tabs")
    private val tourKey = stringPreferencesKey("app_tour")
    private val callSystemKey = booleanPreferencesKey("call_system_integration")
    private val proModeKey = booleanPreferencesKey("pro_mode")

    val tourState: Flow<String> = context.dataStore.data.map { it[tourKey] ?: "" }
    val callSystemIntegration: Flow<Boolean> = context.dataStore.data.map { it[callSystemKey] ?: false }
    val proMode: Flow<Boolean> = context.dataStore.data.map { it[proModeKey] ?: false }

    /** Whether the backup is enabled. */
    val backupEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.BACKUP_ENABLED] ?: false }
    /** Whether the backup opt-in has already been announced. */
    val backupAnnounced: Flow<Boolean> = context.dataStore.data.map { it[Keys.BACKUP_ANNOUNCED] ?: false }
    /**
     * An absent or empty value splits to a single blank entry, which the filter drops, giving an
     * empty set. Ids are joined with commas, so an id that contains a comma would read back as two
     * ids.
     */
    val pinnedPeople: Flow<Set<String>> = context.dataStore.data.map { p ->
        (p[pinnedPeopleKey].orEmpty()).split(",").filter { it.isNotBlank() }.toSet()
    }
    suspend fun setTourState(state: String) {
        context.dataStore.edit { it[tourKey] = state }
    }
    /** clearSession also removes this flag, so it resets with the session. */
    suspend fun setBackupAnnounced(value: Boolean) {
        context.dataStore.edit { it[Keys.BACKUP_ANNOUNCED] = value }
    }
    suspend fun setBackupEnabled(value: Boolean) {
        context.dataStore.edit { it[Keys.BACKUP_ENABLED] = value }
    }
    suspend fun setCallSystemIntegration(on: Boolean) {
        context.dataStore.edit { it[callSystemKey] = on }
    }
    suspend fun setProMode(on: Boolean) {
        context.dataStore.edit { it[proModeKey] = on }
    }

    /** Ordered list of home tab names; null while none was saved, so Tab.resolve uses its default. */
    val homeTabs: Flow<List<String>?> = context.dataStore.data.map { p ->
        p[homeTabsKey]?.split(",")?.filter { it.isNotBlank() }
    }
    /**
     * An empty list is stored as "", which `homeTabs` reads back as an empty list. Names
     * containing a comma would split on read, and blank names are dropped.
     */
    suspend fun setHomeTabs(names: List<String>) {
        context.dataStore.edit { it[homeTabsKey] = names.joinToString(",") }
    }

    suspend fun togglePinnedPerson(userId: String) {
        context.dataStore.edit {
            val set = (it[pinnedPeopleKey].orEmpty()).split(',').filter { s -> s.isNotBlank() }.toMutableSet()
            // `add` returns false when the id is already present, so one call pins an unpinned
            // person and unpins a pinned one. Doing the read, change and write inside one edit
            // means two toggles running at once do not lose each other's change.
            if (!set.add(userId)) set.remove(userId)
            it[pinnedPeopleKey] = set.joinToString(",")
        }
    }

    /** Pins [userId] (a no-op when already pinned); same storage as [togglePinnedPerson]. */
    suspend fun pinPerson(userId: String) = setPinned(userId, true)

    suspend fun unpinPerson(userId: String) = setPinned(userId, false)

    private suspend fun setPinned(userId: String, pinned: Boolean) {
        context.dataStore.edit {
            val set = (it[pinnedPeopleKey].orEmpty()).split(',').filter { s -> s.isNotBlank() }.toMutableSet()
            if (pinned) set.add(userId) else set.remove(userId)
            it[pinnedPeopleKey] = set.joinToString(",")
        }
    }

    /**
     * The stored app-wide background value; a missing or blank value is emitted as null.
     * Reads the instance's appBackgroundKey, not a Keys constant; "  " emits null like a missing
     * key.
     */
    val appBackground: Flow<String?> = context.dataStore.data.map { p ->
        p[appBackgroundKey].takeIf { !it.isNullOrBlank() }
    }

    suspend fun setAppBackground(value: String?) {
        context.dataStore.edit {
            // Null removes the key, since a preference cannot hold a null value.
            if (value == null) it.remove(appBackgroundKey)
            else it[appBackgroundKey] = value
        }
    }

    // Per-conversation message draft (unsent text).
    private fun draftKey(conversationId: String) = stringPreferencesKey("draft_$conversationId")

    /**
     * Reads one snapshot rather than observing changes.
     */
    suspend fun draft(conversationId: String): String =
        context.dataStore.data.first()[draftKey(conversationId)].orEmpty()

    suspend fun setDraft(conversationId: String, text: String) {
        context.dataStore.edit {
            // Blank or whitespace-only text deletes the draft key instead of storing it, so
            // cleared drafts do not leave "draft_" entries behind. `draft` then returns "".
            if (text.isBlank()) it.remove(draftKey(conversationId)) else it[draftKey(conversationId)] = text
        }
    }

    val token: Flow<String?> = context.dataStore.data.map { it[Keys.TOKEN] }
    val userId: Flow<String?> = context.dataStore.data.map { it[Keys.USER_ID] }
    val displayName: Flow<String?> = context.dataStore.data.map { it[Keys.DISPLAY_NAME] }
    /**
     * A stored name that no longer matches a ThemeMode makes `valueOf` throw, and the reader falls
     * back to SYSTEM instead.
     */
    val themeMode: Flow<ThemeMode> = context.dataStore.data.map {
        runCatching { ThemeMode.valueOf(it[Keys.THEME] ?: ThemeMode.SYSTEM.name) }
            .getOrDefault(ThemeMode.SYSTEM)
    }
    /** Empty when no custom server is set. */
    val serverUrl: Flow<String> = context.dataStore.data.map { it[Keys.SERVER_URL] ?: "" }
    /** Whether message images are backed up to the server (off by default, opt-in). */
    val backupImages: Flow<Boolean> = context.dataStore.data.map { it[Keys.BACKUP_IMAGES] ?: false }
    /** Whether message videos are backed up to the server (off by default, opt-in). */
    val backupVideos: Flow<Boolean> = context.dataStore.data.map { it[Keys.BACKUP_VIDEOS] ?: false }
    /** Accent color as 0xAARRGGBB, or null when none is stored. */
    val accentColor: Flow<Long?> = context.dataStore.data.map { p ->
        p[Keys.ACCENT]?.removePrefix("0x")?.toLongOrNull(16)
    }
    /** Optional chat background, stored as a local file path (empty = none). */
    val chatBackground: Flow<String> = context.dataStore.data.map { it[Keys.CHAT_BACKGROUND] ?: "" }
    /** Whether received images / videos are saved automatically (off by default). */
    val saveImages: Flow<Boolean> = context.dataStore.data.map { it[Keys.SAVE_IMAGES] ?: false }
    val saveVideos: Flow<Boolean> = context.dataStore.data.map { it[Keys.SAVE_VIDEOS] ?: false }
    /** Custom STUN/TURN relay for calls. */
    val turnUrl: Flow<String> = context.dataStore.data.map { it[Keys.TURN_URL] ?: "" }
    val turnUser: Flow<String> = context.dataStore.data.map { it[Keys.TURN_USER] ?: "" }
    val turnPassword: Flow<String> = context.dataStore.data.map { it[Keys.TURN_PASSWORD] ?: "" }

    suspend fun currentToken(): String? = token.first()

    suspend fun saveSession(token: String, userId: String, username: String, displayName: String) {
        // One transaction, so the token is never stored without its matching user fields.
        context.dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.USER_ID] = userId
            it[Keys.USER_NAME] = username
            it[Keys.DISPLAY_NAME] = displayName
        }
    }

    /** Clears the whole session — or, when [expectedToken] is given, only if the stored token
     *  still matches it. Returns whether it actually cleared. Removes the session keys, the
     *  backup flags and all dynamic draft_<id> keys. */
    suspend fun clearSession(expectedToken: String? = null): Boolean {
        var cleared = false
        context.dataStore.edit {
            // Checking and removing happen in one edit transaction, so a caller holding an old
            // token cannot wipe a session saved after it. `cleared` is only read after the edit
            // has finished.
            if (expectedToken == null || it[Keys.TOKEN] == expectedToken) {
                it.remove(Keys.TOKEN)
                it.remove(Keys.USER_ID)
                it.remove(Keys.USER_NAME)
                it.remove(Keys.DISPLAY_NAME)
                it.remove(Keys.BACKUP_ENABLED)
                it.remove(Keys.BACKUP_ANNOUNCED)
                // Draft keys are dynamic, so they are found by name prefix. filter copies them into
                // a list before any are removed.
                it.asMap().keys.filter { k -> k.name.startsWith("draft_") }.forEach { k -> it.remove(k) }
                cleared = true
            }
        }
        return cleared
    }

    /** Stored by name, so renaming a ThemeMode constant no longer matches saved values. */
    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit { it[Keys.THEME] = mode.name }
    }

    /** Stores the server URL without trailing slashes. */
    suspend fun setServerUrl(url: String) {
        // Example: "a/b//" is stored as "a/b", and "///" is stored as empty.
        context.dataStore.edit { it[Keys.SERVER_URL] = url.trimEnd('/') }
    }

    suspend fun setBackupImages(value: Boolean) {
        context.dataStore.edit { it[Keys.BACKUP_IMAGES] = value }
    }

    suspend fun setBackupVideos(value: Boolean) {
        context.dataStore.edit { it[Keys.BACKUP_VIDEOS] = value }
    }

    suspend fun setAccentColor(argb: Long) {
        context.dataStore.edit {
            // Stored as lowercase hex, e.g. 0xFF6200EE becomes "0xff6200ee". `accentColor` removes
            // the "0x" and parses base 16, so the value reads back unchanged.
            it[Keys.ACCENT] = "0x" + argb.toString(16)
        }
    }

    suspend fun setSaveImages(value: Boolean) {
        context.dataStore.edit { it[Keys.SAVE_IMAGES] = value }
    }

    suspend fun setSaveVideos(value: Boolean) {
        context.dataStore.edit { it[Keys.SAVE_VIDEOS] = value }
    }

    /** Stores the relay settings; URL and user are trimmed, the password is kept as given. */
    suspend fun setTurn(url: String, user: String, password: String) {
        // All three relay fields are written in one transaction, so a reader never sees a URL
        // paired with the credentials of another relay.
        context.dataStore.edit {
            it[Keys.TURN_URL] = url.trim()
            it[Keys.TURN_USER] = user.trim()
            // Left untrimmed, unlike URL and user, so surrounding spaces stay part of the stored
            // password.
            it[Keys.TURN_PASSWORD] = password
        }
    }

    /** Pass null/empty to remove the stored background. */
    suspend fun setChatBackground(path: String?) {
        context.dataStore.edit {
            // Both null and "" remove the key, so `chatBackground` reads "" either way.
            if (path.isNullOrEmpty()) it.remove(Keys.CHAT_BACKGROUND) else it[Keys.CHAT_BACKGROUND] = path
        }
    }
}
