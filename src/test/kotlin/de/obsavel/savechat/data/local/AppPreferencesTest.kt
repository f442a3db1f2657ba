/*
 * Checks that AppPreferences keeps a session and its settings in storage shared by every instance
 * on the same context, so a second instance reads back what the first one wrote. It then checks
 * that clearSession acts only when given the stored token. Writes go through one instance and all
 * reads and clears go through a fresh one, in the order stale token first, then current token.
 */
package de.obsavel.savechat.data.local

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.ui.theme.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppPreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun sessionAndSettingsOutliveTheInstanceAndLogoutClearsOnlyTheSession() = runBlocking {
        AppPreferences(context).apply {
            saveSession("tok-1", "u1", "anna", "Anna")
            setServerUrl("http://127.0.0.1:8080//")
            setThemeMode(ThemeMode.LIGHT)
            setTurn(" turn:relay:3478 ", " user ", " pw ")
            setDraft("c1", "Hallo")
            pinPerson("u2")
        }
        val again = AppPreferences(context)
        assertEquals("tok-1", again.currentToken())
        assertEquals("u1", again.userId.first())
        assertEquals("http://127.0.0.1:8080", again.serverUrl.first())
        assertEquals(ThemeMode.LIGHT, again.themeMode.first())
        assertEquals(listOf("turn:relay:3478", "user", " pw "), listOf(again.turnUrl.first(), again.turnUser.first(), again.turnPassword.first()))
        assertEquals("Hallo", again.draft("c1"))
        assertEquals(setOf("u2"), again.pinnedPeople.first())

        // A token that is no longer stored clears nothing; the stored one clears session and drafts.
        assertFalse(again.clearSession("old-token"))
        assertEquals("tok-1", again.currentToken())
        assertTrue(again.clearSession("tok-1"))
        assertNull(again.currentToken())
        assertEquals("", again.draft("c1"))
        assertEquals(ThemeMode.LIGHT, again.themeMode.first())
        again.setServerUrl("")
        // Unpinning the only pinned person leaves an empty set, not null.
        again.unpinPerson("u2")
        assertEquals(emptySet<String>(), again.pinnedPeople.first())
    }
}
