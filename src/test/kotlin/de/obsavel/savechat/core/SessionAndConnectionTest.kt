/*
 * Covers how a session ends, through SessionLogoutJob retrying the server call or through the
 * server ending it, and how ConnectionKeeper keeps the socket alive in the background. The test
 * names sort into the order that comment asks for. The tests check results in the server's store,
 * in the app's JobScheduler and in ServiceLocator's state.
 */
package de.obsavel.savechat.core

import android.Manifest
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.SaveChatApp
import de.obsavel.savechat.server.endSession
import de.obsavel.savechat.service.SessionLogoutJob
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.StandInServerRule
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * The session's end (by the app's logout job or by the server) and the socket's life in the background.
 * The logout test runs first: ServiceLocator keeps the first test's app, and with it that app's JobScheduler.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SessionAndConnectionTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<SaveChatApp>()
    /**
     * A getter, so each use reads the socket's state again.
     */
    private val connected get() = ServiceLocator.chats.socket.connected.value

    /** Runs SessionLogoutJob as JobScheduler would; true when it asks to be run again. */
    private fun runLogoutJob(): Boolean {
        // setupService creates the job as the system would; onStartJob returning true means the
        // work goes on until the job reports it has finished.
        val job = Robolectric.setupService(SessionLogoutJob::class.java)
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        waitUntil { shadowOf(job).isJobFinished }
        return shadowOf(job).isRescheduleNeeded
    }

    @Test
    fun aLoggedOutSessionIsEndedOnTheServerAndRetriedWhileThatFails() {
        server.signIn("anna", connect = false)
        val token = runBlocking { ServiceLocator.prefs.currentToken()!! }
        // What logging out does when the server does not confirm the end in time.
        runBlocking {
            // The token is queued and the job scheduled before logout clears the token.
            ServiceLocator.pendingSessionLogouts.enqueue(token)
            ServiceLocator.pendingSessionLogouts.schedule()
            ServiceLocator.auth.logout()
        }
        val scheduled = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(SessionLogoutJob::class.java.name, scheduled.service.className)
        // A persisted job survives a reboot, which is why the permission below is checked.
        assertTrue(scheduled.isPersisted)
        // Android refuses a persisted job to an app without this permission.
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in requested)

        // Port 0 gets a free port, and closing it at once leaves a port with nothing listening, so
        // the job's request cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        runBlocking { ServiceLocator.prefs.setServerUrl("http://127.0.0.1:$closedPort") }
        // The failed run must ask to run again and leave the session alive on the server.
        assertTrue("unreachable: run again", runLogoutJob())
        assertTrue(server.store.tx { token in sessions })

        runBlocking { ServiceLocator.prefs.setServerUrl(server.url) }
        // Against the reachable server the job ends the session and needs no rerun; a third run
        // has nothing left to send.
        assertFalse(runLogoutJob())
        assertFalse(server.store.tx { token in sessions })
        assertFalse("nothing left to send", runLogoutJob())
    }

    @Test
    fun theServerEndingTheSessionClearsEverythingAndTellsTheApp() {
        server.signIn("anna", connect = false)
        server.chatWith(server.peer("bert"))
        runBlocking { ServiceLocator.friends.refresh() }
        server.connectApp()
        // UNDISPATCHED starts waiting on sessionEnded before the server ends the session, so its
        // signal cannot come too early to be seen.
        val ended = ServiceLocator.appScope.async(start = CoroutineStart.UNDISPATCHED) { ServiceLocator.sessionEnded.first() }

        val token = runBlocking { ServiceLocator.prefs.currentToken()!! }
        // Only the server's store changes; the app must notice this itself and clear token, user,
        // chats and friends and drop its socket.
        server.store.tx { endSession(token) }
        waitUntil { ended.isCompleted }
        assertNull(runBlocking { ServiceLocator.prefs.currentToken() })
        assertNull(ServiceLocator.auth.currentUser.value)
        assertEquals(emptyList<Any>(), ServiceLocator.chats.conversations.value)
        assertEquals(emptyList<Any>(), ServiceLocator.friends.friends.value)
        assertFalse(connected)
    }

    @Test
    fun theSocketRunsInTheForegroundAndStopsAfterTheGraceTimeUnlessACallPushKeepsItAwake() {
        server.signIn("anna", connect = false)
        // The test sets the flag and calls ConnectionKeeper itself, in that order, each time it
        // changes the state.
        ServiceLocator.appInForeground = true
        ConnectionKeeper.onForeground()
        // A connection in the server's hub shows that the socket opened.
        waitUntil { server.store.hub.conns.isNotEmpty() }

        ServiceLocator.appInForeground = false
        ConnectionKeeper.onBackground()
        ConnectionKeeper.onIncomingCallPush()
        // 16 s is past the 14 s the last check requires the plain grace time to last at least, so
        // being connected here is due to the call push.
        Thread.sleep(16_000)
        assertTrue("a call push keeps it 45 s", connected)

        // Backgrounding again without a push starts the plain grace time: the socket must drop
        // within 20 s, but not before 14 s.
        ConnectionKeeper.onBackground()
        val backgrounded = System.currentTimeMillis()
        waitUntil(20_000) { !connected }
        assertTrue(System.currentTimeMillis() - backgrounded >= 14_000)
    }
}
