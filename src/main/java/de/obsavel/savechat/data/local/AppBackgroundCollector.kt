package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps preferences to the app-wide background value; a missing or blank value becomes null.
 */
internal class AppBackgroundCollector(private val collector: FlowCollector<String?>, private val preferences: AppPreferences) : FlowCollector<Preferences> {
    /**
     * Reads the instance's appBackgroundKey, not a Keys constant; "  " emits null like a missing
     * key.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[preferences.appBackgroundKey].takeIf { !it.isNullOrBlank() })
}
