package de.obsavel.savechat.start

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.AppVersion
import de.obsavel.savechat.data.model.MaintenanceInfo
import de.obsavel.savechat.data.update.UpdateState
import de.obsavel.savechat.server.announce
import de.obsavel.savechat.server.endSession
import de.obsavel.savechat.server.profileChanged
import de.obsavel.savechat.server.publish
import de.obsavel.savechat.server.setMaintenance
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.ComposeScreen.click
import de.obsavel.savechat.testing.ComposeScreen.shows
import de.obsavel.savechat.testing.ComposeScreen.type
import de.obsavel.savechat.testing.ComposeScreen.waitFor
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.lock.AppLock
import de.obsavel.savechat.ui.navigation.Tab
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The app's start from MainActivity: the splash restores the saved session, home with its tabs,
 * tour, notices and dialogs, the session ended by the server, the update offer and the app lock.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val server = StandInServerRule()
    /**
     * Home's tab labels in their default order.
     */
    private val defaultTabs = listOf("Chats", "Anrufe", "Kontakte", "Kalender", "Einstellungen")
    /**
     * Reads the saved token synchronously for setup and assertions.
     */
    private fun token() = runBlocking { ServiceLocator.prefs.currentToken() }

    @Test
    fun aValidSessionOpensHomeWithTheDefaultTabs() {
        server.signIn("anna")
        tourSeen()
        startApp()
        waitFor("Einstellungen")
        assertEquals(defaultTabs, homeTabs())
    }

    @Test
    fun aSessionTheServerCannotConfirmStillOpensHome() {
        server.signIn("anna")
        tourSeen()
        // The server is stopped before start; the saved session must still open home without the
        // server confirming it.
        server.server.stop()
        startApp()
        waitFor("Einstellungen")
        assertEquals(defaultTabs, homeTabs())
    }

    @Test
    fun anExpiredSessionIsClearedAndTheWelcomeShows() {
        server.signIn("anna")
        // The server forgets the stored token before the app starts, so the splash finds it
        // invalid, clears it and shows the welcome.
        server.store.tx { endSession(token()!!) }
        startApp()
        waitFor("Account erstellen")
        assertNull(token())
    }

    @Test
    fun withoutASessionTheWelcomeShows() {
        startApp()
        waitFor("Account erstellen")
        assertTrue(shows("Anmelden"))
    }

    @Test
    fun aSessionEndedByTheServerLeadsToTheLogin() {
        val anna = server.signIn("anna")
        tourSeen()
        startApp()
        waitFor("Einstellungen")
        // The session end must reach a running app over its socket, so the test waits until Anna
        // is online.
        waitUntil { server.store.hub.isOnline(anna.id) }
        server.store.tx { endSession(token()!!) }
        waitFor("Willkommen zurück")
        assertEquals("Dieses Gerät wurde abgemeldet.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tabsFollowTheSavedOrderAndBackupShowsOnlyWhileOn() {
        val anna = server.signIn("anna")
        tourSeen()
        server.store.tx { accounts[anna.id]!!.user = anna.copy(backupEnabled = true) }
        runBlocking { ServiceLocator.prefs.setHomeTabs(listOf("BACKUP", "CALENDAR", "CALLS")) }
        startApp()
        waitFor("Backup freigeschaltet")
        click("Zum Backup")
        waitFor("Komplett-Backup")
        assertEquals(listOf("Chats", "Backup", "Kalender", "Anrufe", "Einstellungen"), homeTabs())
        // Back from the backup gallery comes to the Backup tab again.
        server.store.tx { accounts[anna.id]!!.backupPassword = "sicher12" }
        runBlocking { ServiceLocator.api.unlockBackup("sicher12") }
        click("Gesicherte Medien ansehen")
        waitUntil { !shows("Komplett-Backup") }
        click("Zurück")
        waitFor("Komplett-Backup")
        // Restores the default order so that, once backup is off, the tabs must equal the
        // defaults.
        runBlocking { ServiceLocator.prefs.setHomeTabs(Tab.DEFAULT.map { it.name }) }

        // The operator turns the backup off: its tab goes and Chats is shown.
        waitUntil { server.store.hub.isOnline(anna.id) }
        // profileChanged tells the online app about the changed account, so its tab disappears
        // live.
        server.store.tx { accounts[anna.id]!!.let { it.user = it.user.copy(backupEnabled = false); profileChanged(it) } }
        waitUntil { homeTabs() == defaultTabs && !shows("Komplett-Backup") }
    }

    @Test
    fun aNewAccountIsWalkedThroughTheTourOnce() {
        server.signIn("anna")
        startApp()
        // "Tour starten" leaves page 1, seven "Weiter" clicks reach page 9 and "Los geht's"
        // finishes, saving the tour state "done".
        waitFor("1/9")
        click("Tour starten")
        repeat(7) { click("Weiter") }
        click("Los geht's")
        waitUntil { runBlocking { ServiceLocator.prefs.tourState.first() } == "done" }
        assertFalse(shows("Weiter"))
        assertEquals(defaultTabs, homeTabs())
    }

    @Test
    fun anAnnouncementShowsUntilItIsConfirmed() {
        val anna = server.signIn("anna")
        tourSeen()
        server.store.announce("Neue Funktion", "Ab heute gibt es Umfragen.")
        startApp()
        waitFor("Ab heute gibt es Umfragen.")
        click("OK")
        // Confirming records Anna in the announcement's seenBy on the server.
        waitUntil { server.store.tx { announcements.single().seenBy } == setOf(anna.id) }
        assertFalse(shows("Neue Funktion"))
    }

    @Test
    fun theMaintenanceBarFollowsTheServer() {
        val anna = server.signIn("anna")
        tourSeen()
        server.store.setMaintenance(MaintenanceInfo(enabled = true, message = "Heute Abend Wartung."))
        startApp()
        waitFor("Heute Abend Wartung.")
        waitUntil { server.store.hub.isOnline(anna.id) }
        // Maintenance with default values turns the bar off while the app is online.
        server.store.setMaintenance(MaintenanceInfo())
        waitUntil { !shows("Heute Abend Wartung.") }
    }

    @Test
    fun aMandatoryPasswordChangeComesBeforeHome() {
        val anna = server.signIn("anna")
        tourSeen()
        server.store.tx { accounts[anna.id]!!.user = anna.copy(mustChangePassword = true) }
        startApp()
        waitFor("Neues Passwort festlegen")
        assertFalse(shows("Einstellungen"))
        // Peer.PASSWORD is the password the account was created with, used here as the temporary
        // one.
        type("Vorläufiges Passwort", Peer.PASSWORD)
        type("Neues Passwort", "eigenes123")
        type("Neues Passwort wiederholen", "eigenes123")
        saveNewPasswordAndStaySignedIn(server, anna.id, "eigenes123")
    }

    @Test
    fun anUpdateIsOfferedAfterLogin() {
        // Anna has an account but no saved session, so she signs in through the welcome screen.
        server.peer("anna")
        server.store.publish(AppVersion(versionCode = 99, versionName = "9.9", changelog = "Schneller."), ByteArray(2048))
        tourSeen()
        startApp()
        click("Anmelden")
        type("E-Mail", "anna@example.org")
        type("Passwort", Peer.PASSWORD)
        // "Anmelden" appears more than once; clickLast presses the last node with that text.
        ComposeScreen.clickLast("Anmelden")
        waitFor("Update verfügbar")
        assertTrue(shows("Version 9.9 · 2 KB"))
        click("Später")
        waitUntil { !shows("Update verfügbar") }
        // "Später" dismisses the offer and resets the update state to Idle.
        assertEquals(UpdateState.Idle, ServiceLocator.updates.state.value)
    }

    @Test
    fun theAppLockCoversTheAppWhenItComesBack() {
        server.signIn("anna")
        tourSeen()
        AppLock.setPin("2580")
        val app = startApp()
        waitFor("Einstellungen")
        assertFalse(shows("PIN eingeben"))
        // Stopping and restarting the activity stands for leaving the app and coming back; the PIN
        // screen must appear only on the return.
        app.pause().stop()
        app.restart().resume()
        waitFor("PIN eingeben")
        "2580".forEach { click(it.toString()) }
        waitUntil { !shows("PIN eingeben") }
        assertEquals(defaultTabs, homeTabs())
    }
}
