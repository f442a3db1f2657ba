/*
 * Drives AuthRepository and ApiClient, both built on one AppPreferences, against the server that
 * StandInServerRule provides, and checks what the repository returns and what the preferences
 * keep. Each test registers or signs in, changes the session through the client or straight in the
 * server's store, and then reads the SessionState from restoreSession and the stored token.
 */
package de.obsavel.savechat

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.data.repository.AuthRepository
import de.obsavel.savechat.data.repository.SessionState
import de.obsavel.savechat.server.endSession
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Accounts through AuthRepository and ApiClient against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountServerTest {
    @get:Rule val server = StandInServerRule()
    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext<Context>())
    private val auth = AuthRepository(ApiClient(prefs), prefs)

    @Test
    fun registerLogInAndRestoreTheSession() = runBlocking {
        // The later login uses other capitals and no leading space, so this test passes only if
        // the address is matched trimmed and without regard to case.
        val user = auth.register("anna", "Anna", " Anna@Example.org", "geheim123", acceptedTerms = true)
        assertEquals(user.id, prefs.userId.first())
        auth.logout()
        assertEquals(SessionState.LOGGED_OUT, auth.restoreSession())

        assertEquals(user.id, auth.login("ANNA@example.org", "geheim123").id)
        assertEquals(SessionState.VALID, auth.restoreSession())
        assertEquals("Anna", auth.currentUser.value?.displayName)
    }

    @Test
    fun aSessionEndedOnTheServerIsExpiredOnRestore() = runBlocking {
        auth.register("anna", "Anna", "anna@example.org", "geheim123", acceptedTerms = true)
        // Ends the session in the server's store without the client knowing; single() fails unless
        // registering left exactly one session.
        server.store.tx { endSession(sessions.keys.single()) }

        assertEquals(SessionState.EXPIRED, auth.restoreSession())
        // An expired session must also clear the stored token.
        assertNull(prefs.currentToken())
    }

    @Test
    fun aWrongPasswordGivesTheMessageTheLoginScreenShows() {
        server.peer("bert")
        // assertThrows takes a plain lambda, so runBlocking sits inside it and not around the
        // whole test.
        val e = assertThrows(ApiException::class.java) { runBlocking { auth.login("bert@example.org", "falsch123") } }
        assertEquals(401, e.status)
        assertEquals("E-Mail oder Passwort ist falsch.", e.serverMessage)
        // A failed login must leave no token behind.
        assertNull(runBlocking { prefs.currentToken() })
    }
}
