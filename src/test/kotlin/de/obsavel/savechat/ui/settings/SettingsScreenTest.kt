/*
 * Sets the phone-local settings through `SettingsScreen` and checks each change where it lands: in
 * the preferences, in `AppLock`, or in files on disk. The `@Before` step logs out, empties the
 * preferences `DataStore`, points the app at the rule's server and resets the tour flag, so each
 * test starts from defaults whatever order the tests run in. Small private helpers do the
 * following: show the screen, read a preference flow's current value once, read a switch's state,
 * tap PIN digits, and answer the system picker that a tap launched. Preference writes finish after
 * the tap returns, so checks on them wait with `waitUntil`.
 */
package de.obsavel.savechat.ui.settings

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.local.dataStore
import de.obsavel.savechat.server.StandInServer
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.components.TourTargets
import de.obsavel.savechat.ui.lock.AppLock
import de.obsavel.savechat.ui.navigation.Tab
import de.obsavel.savechat.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings that live on the phone, set through SettingsScreen as a person would. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val server = StandInServerRule()
    /**
     * A getter, so each use fetches the application context of the test that is running.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Read from `ServiceLocator` on every use rather than captured once.
     */
    private val prefs get() = ServiceLocator.prefs

    @Before
    fun freshSettings() = runBlocking {
        ServiceLocator.auth.logout()
        // Clearing the `DataStore` drops any setting an earlier test left behind; the server URL
        // is set after the clear so it survives it.
        app.dataStore.edit { it.clear() }
        prefs.setServerUrl(server.url)
        // `TourTargets.restart` is shared state; resetting it lets the tour test prove that the
        // tap itself set it.
        TourTargets.restart.value = false
    }

    @Test
    fun themeAccentAndBothBackgrounds() {
        val activity = settings()
        ComposeScreen.click("Design")
        ComposeScreen.click("Hell")
        ComposeScreen.click("Lila")
        // Both changes must be stored; the accent is compared with the stored color value.
        ComposeScreen.waitUntil { pref(prefs.themeMode) == ThemeMode.LIGHT && pref(prefs.accentColor) == 0xFF8E4EC6 }

        ComposeScreen.click("Eigenes Bild")
        // `pick` answers the picker with a file holding "chat"; the stored background path must
        // name a readable file with that content.
        pick(activity, "chat")
        ComposeScreen.waitUntil { pref(prefs.chatBackground).let { it.isNotEmpty() && File(it).readText() == "chat" } }
        ComposeScreen.click("Entfernen")
        // Removing stores an empty string for the chat background, while the app background below
        // returns to `null`, so the two preferences mark "unset" differently.
        ComposeScreen.waitUntil { pref(prefs.chatBackground).isEmpty() }

        // `nth = 1` taps the second "Eigenes Bild" button, the app background's; the first belongs
        // to the chat background.
        clickEnabled("Eigenes Bild", nth = 1)
        pick(activity, "app")
        ComposeScreen.waitUntil { pref(prefs.appBackground)?.let { File(it).readText() } == "app" }
        ComposeScreen.click("Standard")
        ComposeScreen.waitUntil { pref(prefs.appBackground) == null }
    }

    @Test
    fun tabBarTabsAndOrder() {
        settings()
        ComposeScreen.click("Leiste unten")
        // Backup (not switched on for this user) keeps its place in the saved list.
        ComposeScreen.click("Kalender")
        ComposeScreen.waitUntil { pref(prefs.homeTabs) == listOf("CALLS", "CONTACTS", "BACKUP") && !isOn("Kalender") }
        ComposeScreen.click("Kontakte nach vorne")
        // The order on screen is checked by comparing the positions of the two labels in the shown
        // texts.
        ComposeScreen.waitUntil { ComposeScreen.texts().let { it.indexOf("Kontakte") < it.indexOf("Anrufe") } }
        assertEquals(listOf("CONTACTS", "CALLS", "BACKUP"), pref(prefs.homeTabs))
        ComposeScreen.click("Kalender")
        // Turning the calendar on again puts it after the moved tabs but still before `BACKUP`.
        ComposeScreen.waitUntil { pref(prefs.homeTabs) == listOf("CONTACTS", "CALLS", "CALENDAR", "BACKUP") }
        // `resolve` puts `CHATS` first and `SETTINGS` last and drops `BACKUP` when it is off. For
        // example, `CONTACTS`, `CALLS`, `CALENDAR`, `BACKUP` becomes `CHATS`, `CONTACTS`, `CALLS`,
        // `CALENDAR`, `SETTINGS`.
        assertEquals(
            listOf(Tab.CHATS, Tab.CONTACTS, Tab.CALLS, Tab.CALENDAR, Tab.SETTINGS),
            Tab.resolve(pref(prefs.homeTabs), backupEnabled = false),
        )
    }

    @Test
    fun serverUrlAndTurn() {
        // A second server gives an address distinct from the rule's server; the `finally` block
        // stops it even when a step fails.
        val other = StandInServer().start()
        try {
            settings()
            ComposeScreen.click("Server")
            ComposeScreen.type("Server-Adresse", other.url)
            ComposeScreen.click("Adresse speichern")
            // Checks both the stored address and that the API client now builds its export URL on
            // the new server.
            ComposeScreen.waitUntil { pref(prefs.serverUrl) == other.url && ServiceLocator.api.exportUrl(false).startsWith(other.url) }

            ComposeScreen.type("TURN-Adresse", "turn:127.0.0.1:3478")
            ComposeScreen.type("TURN-Benutzer", "anna")
            ComposeScreen.type("TURN-Passwort", "relay-geheim")
            ComposeScreen.click("TURN speichern")
            // Waits for the password, the last field typed, before reading the other two TURN
            // values directly.
            ComposeScreen.waitUntil { pref(prefs.turnPassword) == "relay-geheim" }
            assertEquals("turn:127.0.0.1:3478", pref(prefs.turnUrl))
            assertEquals("anna", pref(prefs.turnUser))
        } finally {
            // The chat connection may have moved to the second server; stopping it may throw, and
            // `runCatching` keeps that from skipping `other.stop()`.
            runCatching { ServiceLocator.chats.stop() }
            other.stop()
        }
    }

    @Test
    fun autoSaveAndTheTourRestart() {
        settings()
        ComposeScreen.click("App-Tour")
        // The tap sets the flag at once, so no waiting is needed.
        assertTrue(TourTargets.restart.value)
        ComposeScreen.click("Speicher")
        ComposeScreen.click("Bilder automatisch speichern")
        ComposeScreen.waitUntil { pref(prefs.saveImages) }
        // Turning on image saving leaves video saving off; the two switches are independent.
        assertFalse(pref(prefs.saveVideos))
        ComposeScreen.click("Videos automatisch speichern")
        ComposeScreen.waitUntil { pref(prefs.saveVideos) }
    }

    @Test
    fun storagePerChatAndClearingTheCaches() {
        // Signs in with the default connection, which the upload below goes through.
        server.signIn("anna")
        val bert = server.peer("bert")
        val chat = server.chatWith(bert)
        val bytes = ByteArray(3000)
        // Uploads a 3000-byte file into the chat through the app's API; the per-chat list shows it
        // as 3 KB and one file.
        runBlocking { ServiceLocator.api.sendChatMedia(chat.id, "notiz.txt", "text/plain", bytes.size.toLong()) { bytes.inputStream() } }
        // The voice cache file (2048 bytes, shown as 2 KB) is removed by the plain clear, while
        // the camera file survives until "Alles leeren".
        val voice = File(app.cacheDir, "voice/alt.m4a").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        val camera = File(app.cacheDir, "camera/foto.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }

        settings()
        ComposeScreen.click("Speicher")
        ComposeScreen.waitFor("Deine Dateien je Chat")
        assertTrue(ComposeScreen.shows("Bert"))
        assertTrue(ComposeScreen.shows("3 KB · 1 Datei"))
        ComposeScreen.waitFor("2 KB")

        // Without `last`, the first enabled "Leeren" on the screen is tapped.
        clickEnabled("Leeren")
        ComposeScreen.waitUntil { ShadowToast.getTextOfLatestToast() == "Zwischenspeicher geleert" }
        assertFalse(voice.exists())
        assertTrue(camera.exists())

        ComposeScreen.click("Alles leeren")
        ComposeScreen.waitFor("Alles leeren?")
        // The confirm dialog repeats "Leeren", so `last = true` taps the dialog's button.
        clickEnabled("Leeren", last = true)
        ComposeScreen.waitUntil { !camera.exists() }
    }

    @Test
    fun appLockPinBiometricTimeoutChangeAndOff() {
        AppLock.init(app)
        // Robolectric's keyguard is set to report a secured device before the screen opens; the
        // biometric step below runs under that condition.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        settings()
        ComposeScreen.click("App-Sperre")
        // The PIN is entered twice, once to set it and once to confirm it.
        enter("1234")
        enter("1234")
        ComposeScreen.click("Fingerabdruck / Gesicht")
        ComposeScreen.click("5 Min.")
        assertTrue(AppLock.enabled && AppLock.biometric)
        // The "5 Min." option is stored as 300 seconds.
        assertEquals(300, AppLock.timeoutSec)

        ComposeScreen.click("PIN ändern")
        enter("5678")
        enter("5678")
        // After the change only the new PIN passes `check`.
        assertTrue(AppLock.check("5678"))
        assertFalse(AppLock.check("1234"))
        ComposeScreen.click("Deaktivieren")
        assertFalse(AppLock.enabled)
    }

    @Test
    fun logOutEndsTheSessionOnTheServer() {
        server.signIn("anna")
        var loggedOut = false
        ComposeScreen.show { SettingsScreen({}, {}, {}, onLoggedOut = { loggedOut = true }) }
        ComposeScreen.click("Abmelden")
        ComposeScreen.click("Ja, abmelden")
        ComposeScreen.waitUntil { loggedOut }
        // Logout clears the token locally and deletes the session on the server.
        assertNull(runBlocking { prefs.currentToken() })
        assertTrue(server.store.tx { sessions.isEmpty() })
    }

    private fun settings() = ComposeScreen.show { SettingsScreen({}, {}, {}, {}) }

    /**
     * Blocks for the flow's first emission, which is the value stored at the moment of the call.
     */
    private fun <T> pref(flow: Flow<T>): T = runBlocking { flow.first() }

    /**
     * Reads the switch state from the node's toggle semantics rather than from its text.
     */
    private fun isOn(text: String) = ComposeScreen.node(text).config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On

    /**
     * Each digit is tapped as its own keypad button, e.g. "1234" gives four taps.
     */
    private fun enter(pin: String) = pin.forEach { ComposeScreen.click(it.toString()) }

    /** Hands the image picker that the tap started a picked file holding [text]. */
    private fun pick(activity: Activity, text: String) {
        // The launched picker intent is taken from the activity's started-for-result queue;
        // answering with that same intent routes the result back to the launcher that started it.
        val started = shadowOf(activity).nextStartedActivityForResult
        val file = File(app.cacheDir, "picked-$text.jpg").apply { writeText(text) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the result handler and the recomposition it triggers run before the caller
        // continues.
        ComposeScreen.idle()
    }
}
