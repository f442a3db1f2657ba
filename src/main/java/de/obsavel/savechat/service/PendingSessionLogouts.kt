package de.obsavel.savechat.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey

import java.io.File

import kotlinx.coroutines.flow.first

/** Merkt sich Sitzungstokens, deren Abmeldung noch aussteht, und plant einen Job zum Nachsenden. */
class PendingSessionLogouts(private val context: Context) {
    private val scheduler = context.getSystemService(JobScheduler::class.java)
    private val jobId = 4071
    private val tokens = stringSetPreferencesKey("tokens")
    /**
     * Kept in noBackupFilesDir, so Android auto backup never copies these tokens to another
     * device.
     */
    private val store = PreferenceDataStoreFactory.create(
        produceFile = { File(context.noBackupFilesDir, "session_logouts.preferences_pb") },
    )

    /** Fügt ein Token der Liste ausstehender Abmeldungen hinzu. */
    suspend fun enqueue(token: String) {
        // The value is a set, so enqueuing the same token twice stores it once.
        store.edit { it[tokens] = it[tokens].orEmpty() + token }
    }

    /** Plant den Job, falls keiner ansteht und noch Tokens offen sind. */
    suspend fun resume() {
        // A job with this id is already pending, so it is left alone rather than replaced.
        if (scheduler.getPendingJob(jobId) != null) return
        if (!store.data.first()[tokens].isNullOrEmpty()) schedule()
    }

    /** Entfernt jedes Token, dessen Abmeldung [endSession] bestätigt; liefert true, wenn keine mehr offen sind. */
    suspend fun sendPending(endSession: suspend (String) -> Boolean): Boolean {
        // Loops over a snapshot, and each confirmed token is removed in its own edit. Tokens that
        // fail stay for the next run.
        store.data.first()[tokens].orEmpty().forEach { token ->
            if (endSession(token)) {
                store.edit { it[tokens] = it[tokens].orEmpty() - token }
            }
        }
        // Reads the store again, so a token enqueued during sending makes this false.
        return store.data.first()[tokens].isNullOrEmpty()
    }

    /** Plant den Abmeldejob mit Netzwerkbedingung, auch über Neustarts hinweg. */
    fun schedule() {
        val info = JobInfo.Builder(jobId, ComponentName(context, SessionLogoutJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build()
        if (scheduler.schedule(info) != JobScheduler.RESULT_SUCCESS) {
            Log.w("SessionLogoutJob", "Ausstehende Abmeldung konnte noch nicht eingeplant werden.")
        }
    }
}
