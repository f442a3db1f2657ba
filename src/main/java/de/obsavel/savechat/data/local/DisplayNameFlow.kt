package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The stored display name, or null if none is set. */
internal class DisplayNameFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    /**
     * Re-emits the same name whenever any other preference changes; nothing deduplicates here.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(DisplayNameCollector(collector))
}
