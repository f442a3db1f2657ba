package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The stored app-wide background value; a missing or blank value is emitted as null.
 */
internal class AppBackgroundFlow(private val flow: Flow<Preferences>, private val preferences: AppPreferences) : Flow<String?> {
    /**
     * Each collect subscribes upstream anew; every preferences snapshot yields one emission, even
     * when unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(AppBackgroundCollector(collector, preferences))
}
