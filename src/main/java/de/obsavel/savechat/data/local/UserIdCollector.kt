package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the stored user id. */
internal class UserIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    /**
     * Unlike the background value, a blank id is passed through as is.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[AppPreferences.Keys.USER_ID])
}
