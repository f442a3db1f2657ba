/*
 * Tests the app lock's PIN flow through its own dialogs and overlay. Its state stays in the
 * AppLock object across calls. A test calls AppLock.init again to act as a fresh app start, and
 * calls onBackground then onForeground to act as leaving and coming back. Setup either goes
 * through the settings dialog or sets a PIN directly with setPin, then re-inits so the lock starts
 * locked. One test also logs in for real, so that logging out from the overlay has a token to
 * clear.
 */
package de.obsavel.savechat.ui.lock

import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app lock's PIN rules, entered on its own PIN pad. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule val server = StandInServerRule()

    @Before
    fun start() = AppLock.init(ApplicationProvider.getApplicationContext())

    /**
     * Each digit is one key on the PIN pad, so "1234" is four clicks.
     */
    private fun enter(pin: String) = pin.forEach { ComposeScreen.click(it.toString()) }

    @Test
    fun pinIsSetTwiceAndLocksAgainAfterTheTimeout() {
        ComposeScreen.show { AppLockSettingsDialog(onDismiss = {}) }
        enter("1234")
        ComposeScreen.node("PIN wiederholen")
        enter("1235")
        ComposeScreen.node("Stimmt nicht überein")
        // A mismatch doesn't enable the lock. The next two entries show that it starts over from
        // the first entry.
        assertFalse(AppLock.enabled)
        enter("1234")
        enter("1234")
        ComposeScreen.node("App-Sperre")
        assertTrue(AppLock.check("1234"))
        assertFalse(AppLock.check("1235"))

        // A new start of the app begins locked.
        AppLock.init(ApplicationProvider.getApplicationContext())
        assertTrue(AppLock.locked)
        // After a fresh start the lock is on, and the right PIN opens it.
        assertTrue(AppLock.tryUnlock("1234"))

        ComposeScreen.click("1 Min.")
        // Leaving and returning at once is much shorter than one minute, so the lock stays open.
        AppLock.onBackground()
        AppLock.onForeground()
        assertFalse("a short absence keeps it open", AppLock.locked)
        ComposeScreen.click("Sofort")
        AppLock.onBackground()
        AppLock.onForeground()
        assertTrue("timeout 0 locks on every return", AppLock.locked)
    }

    @Test
    fun overlayStaysOnAWrongPinAndOpensOnTheRightOne() {
        AppLock.setPin("2580")
        // Setting the PIN first and then re-initialising makes the overlay start locked.
        AppLock.init(ApplicationProvider.getApplicationContext())
        ComposeScreen.show { AppLockOverlay() }
        enter("1111")
        // A wrong PIN shows the message and keeps the lock on.
        ComposeScreen.node("Falsche PIN")
        assertTrue(AppLock.locked)
        enter("2580")
        assertFalse(AppLock.locked)
        assertFalse(ComposeScreen.shows("SentChat ist gesperrt"))
    }

    @Test
    fun fiveWrongPinsOfferToLogOut() {
        server.peer("dora")
        // A real login, so there is a stored token that logging out can remove.
        runBlocking { ServiceLocator.auth.login("dora@example.org", Peer.PASSWORD) }
        AppLock.setPin("2580")
        AppLock.init(ApplicationProvider.getApplicationContext())
        ComposeScreen.show { AppLockOverlay() }
        repeat(4) { enter("1111") }
        // Four wrong PINs are not yet enough: the logout offer only appears after the fifth.
        assertFalse(ComposeScreen.shows("PIN vergessen? Abmelden"))
        enter("1111")
        ComposeScreen.click("PIN vergessen? Abmelden")
        ComposeScreen.waitUntil { !AppLock.enabled }
        assertNull(runBlocking { ServiceLocator.prefs.currentToken() })
        // Logging out this way turns the lock off, removes the token and leaves the app unlocked.
        assertFalse(AppLock.locked)
    }
}
