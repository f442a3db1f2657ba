package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setDraft().
internal suspend fun setDraftEdit(
    preferences: MutablePreferences,
    text: String,
    prefs: AppPreferences,
    conversationId: String
) {
    // Blank or whitespace-only text deletes the draft key instead of storing it.
    if (text.isBlank()) preferences.remove(prefs.draftKey(conversationId))
    else preferences[prefs.draftKey(conversationId)] = text
}
