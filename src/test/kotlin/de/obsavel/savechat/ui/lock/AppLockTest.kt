package de.obsavel.savechat.ui.lock

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.testing.ComposeScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app lock's PIN rules, entered on its own PIN pad. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLockTest {
    @Before
    fun start() = AppLock.init(ApplicationProvider.getApplicationContext())

    private fun enter(pin: String) = pin.forEach { ComposeScreen.click(it.toString()) }

    @Test
    fun pinIsSetTwiceAndLocksAgainAfterTheTimeout() {
        ComposeScreen.show { AppLockSettingsDialog(onDismiss = {}) }
        enter("1234")
        ComposeScreen.node("PIN wiederholen")
        enter("1235")
        ComposeScreen.node("Stimmt nicht überein")
        assertFalse(AppLock.enabled)
        enter("1234")
        enter("1234")
        ComposeScreen.node("App-Sperre")
        assertTrue(AppLock.check("1234"))
        assertFalse(AppLock.check("1235"))

        // A new start of the app begins locked.
        AppLock.init(ApplicationProvider.getApplicationContext())
        assertTrue(AppLock.locked)
        assertTrue(AppLock.tryUnlock("1234"))

        ComposeScreen.click("1 Min.")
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
        AppLock.init(ApplicationProvider.getApplicationContext())
        ComposeScreen.show { AppLockOverlay() }
        enter("1111")
        ComposeScreen.node("Falsche PIN")
        assertTrue(AppLock.locked)
        enter("2580")
        assertFalse(AppLock.locked)
        assertFalse(ComposeScreen.shows("SentChat ist gesperrt"))
    }
}
