package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The stored user id, or null if none is set. */
internal class UserIdFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    /**
     * Emits once per upstream snapshot, including repeats when other preferences change.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(UserIdCollector(collector))
}
