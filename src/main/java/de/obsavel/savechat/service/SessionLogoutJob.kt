package de.obsavel.savechat.service

import android.app.job.JobParameters
import android.app.job.JobService
import de.obsavel.savechat.core.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Job, der ausstehende Session-Abmeldungen versendet und eine Wiederholung
 * anfordert, wenn nicht alles gesendet werden konnte oder ein IO-Fehler auftritt.
 */
class SessionLogoutJob : JobService() {
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = CoroutineScope(Dispatchers.Main).launch {
            val retry = try {
                // Retry is requested when sendPending returns false; an IOException also requests
                // a retry.
                !ServiceLocator.pendingSessionLogouts.sendPending(ServiceLocator.api::endSession)
            } catch (e: IOException) {
                true
            }
            work = null
            jobFinished(params, retry)
        }
        // true: work continues in the coroutine, which must end with jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Cancelling prevents the coroutine from calling jobFinished after the stop.
        work?.cancel()
        work = null
        // true: the system reschedules the job
        return true
    }
}
