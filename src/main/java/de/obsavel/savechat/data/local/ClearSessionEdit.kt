package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlin.jvm.internal.Ref

// Edit-Block von AppPreferences.clearSession(). Entfernt die Session-Keys
// plus alle dynamischen draft_<id>-Keys, sofern das gespeicherte Token noch
// expectedToken entspricht (oder kein Token erwartet wird).
internal suspend fun clearSessionEdit(
    preferences: MutablePreferences,
    expectedToken: String?,
    cleared: Ref.BooleanRef
) {
    // A null expectedToken clears unconditionally. A different stored token means another session,
    // which stays intact, and cleared stays false.
    if (expectedToken != null && preferences[AppPreferences.Keys.TOKEN] != expectedToken) return
    preferences.remove(AppPreferences.Keys.TOKEN)
    preferences.remove(AppPreferences.Keys.USER_ID)
    preferences.remove(AppPreferences.Keys.USER_NAME)
    preferences.remove(AppPreferences.Keys.DISPLAY_NAME)
    preferences.remove(AppPreferences.Keys.BACKUP_ENABLED)
    preferences.remove(AppPreferences.Keys.BACKUP_ANNOUNCED)
    // Draft keys are dynamic, so they are found by name prefix. filter copies them into a list
    // before any are removed.
    preferences.asMap().keys.filter { it.name.startsWith("draft_") }.forEach {
        preferences.remove(it as Preferences.Key<Any>)
    }
    cleared.element = true
}
