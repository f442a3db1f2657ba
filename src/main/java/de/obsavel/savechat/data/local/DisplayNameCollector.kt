package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the stored display name. */
internal class DisplayNameCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    /**
     * An empty or blank name is emitted as is, not as null.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[AppPreferences.Keys.DISPLAY_NAME])
}
