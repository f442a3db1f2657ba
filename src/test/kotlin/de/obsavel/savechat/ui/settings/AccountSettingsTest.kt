/*
 * Tests the account pages and dialogs behind the settings screen, signed in as anna. Most tests
 * show SettingsScreen directly through settings(). Two tests start the whole app and open settings
 * from its main screen. Server-side effects are checked in the store through account(). A second
 * client, such as another phone, a browser or the download manager, is imitated with the raw http
 * helper. QR scans are simulated by answering the scanner's activity result with scanned().
 */
package de.obsavel.savechat.ui.settings

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.server.BadgeRec
import de.obsavel.savechat.start.saveNewPasswordAndStaySignedIn
import de.obsavel.savechat.start.startApp
import de.obsavel.savechat.start.tourSeen
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The account pages and dialogs that SettingsScreen opens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @get:Rule val server = StandInServerRule()
    /**
     * A getter, so every use asks ApplicationProvider again rather than keeping one context.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Only the user id is kept. account() looks up the full record by it.
     */
    private lateinit var me: String
    /**
     * Set by the onLoggedOut callback, which the delete-account test waits for.
     */
    private var loggedOut = false

    @Before
    fun signIn() {
        me = server.signIn("anna").id
    }

    /**
     * The full account record, with password, email, invite code and settings, read fresh on each
     * call.
     */
    private fun account() = server.store.tx { accounts.getValue(me) }

    /**
     * The three unnamed callbacks do nothing. Only logout is recorded.
     */
    private fun settings(): Activity = ComposeScreen.show { SettingsScreen({}, {}, {}, onLoggedOut = { loggedOut = true }) }

    @Test
    fun changePasswordChecksBothNewOnesAndTheCurrentOneThenSignsOutOnlyTheOtherPhones() {
        val login = """{"email":"anna@example.org","password":"${Peer.PASSWORD}"}"""
        // A second login over plain HTTP creates another session. Its token is cut out of the JSON
        // response with a regex and plays the other phone.
        val otherPhone = Regex("\"token\":\"([^\"]+)\"").find(String(http("POST", "/api/auth/login", login).second))!!.groupValues[1]
        tourSeen()
        // This test reaches settings from the main screen of the full app instead of through
        // settings().
        startApp()
        ComposeScreen.waitFor("Einstellungen")
        ComposeScreen.click("Einstellungen")
        ComposeScreen.click("Passwort ändern")
        ComposeScreen.type("Bisheriges Passwort", "falsch123")
        ComposeScreen.type("Neues Passwort", "ganz-neu-123")
        ComposeScreen.type("Neues Passwort wiederholen", "ganz-neu-124")
        ComposeScreen.click("Speichern")
        // Checked with node, not waitFor, so the mismatch message must be there right after the
        // click, and the password stays unchanged.
        ComposeScreen.node("Die beiden neuen Passwörter stimmen nicht überein.")

        ComposeScreen.type("Neues Passwort wiederholen", "ganz-neu-123")
        ComposeScreen.click("Speichern")
        ComposeScreen.waitFor("Das aktuelle Passwort ist falsch.")
        // The wrong current password is refused, and the stored password is still the original.
        assertEquals(Peer.PASSWORD, account().password)

        ComposeScreen.type("Bisheriges Passwort", Peer.PASSWORD)
        saveNewPasswordAndStaySignedIn(server, me, "ganz-neu-123")
        // After the change, the other phone's token gets 401 on /api/me.
        assertEquals(401, http("GET", "/api/me", authorization = "Bearer $otherPhone").first)
    }

    @Test
    fun aBadgeCodeIsRedeemedUnderKontoAndAWrongOneIsRefused() {
        // The code is stored in upper case. Entering "sommer2026" later still redeems it.
        server.store.tx { badges += BadgeRec("summer", "Sommerkind", code = "SOMMER2026") }
        tourSeen()
        startApp()
        ComposeScreen.waitFor("Einstellungen")
        ComposeScreen.click("Einstellungen")
        ComposeScreen.click("Badges")
        ComposeScreen.waitFor("Du hast noch keine Badges. Hast du einen Code? Dann löse ihn unten ein.")
        ComposeScreen.type("Code", "winter")
        ComposeScreen.click("Einlösen")
        ComposeScreen.waitFor("Diesen Code gibt es nicht.")

        ComposeScreen.type("Code", "sommer2026")
        ComposeScreen.click("Einlösen")
        ComposeScreen.waitFor("Badge freigeschaltet!")
        ComposeScreen.click("Super")
        // The dialog must be closed and the badge's name listed at the same time.
        ComposeScreen.waitUntil { !ComposeScreen.shows("Badge freigeschaltet!") && ComposeScreen.shows("Sommerkind") }
        assertTrue(server.store.tx { "summer" in accounts.getValue(me).badges })
    }

    @Test
    fun emailIsVerifiedChangedAndRemoved() {
        settings()
        ComposeScreen.click("E-Mail-Adresse")
        ComposeScreen.waitFor("Aktuell: anna@example.org")
        // The new-address field is found by its text, which at first is the current address.
        ComposeScreen.type("anna@example.org", "anna@neu.example")
        ComposeScreen.type("Dein Passwort", Peer.PASSWORD)
        ComposeScreen.click("Code senden")
        ComposeScreen.waitFor("Code aus der Mail an anna@neu.example")
        // The server's mail map holds the code sent to each address, so the test can type in the
        // right one.
        val code = server.store.tx { mail.getValue("anna@neu.example") }
        ComposeScreen.type("Code aus der Mail an anna@neu.example", code)
        ComposeScreen.click("Speichern")
        ComposeScreen.waitFor("Gespeichert: anna@neu.example")
        assertEquals("anna@neu.example", account().email)
        ComposeScreen.click("Fertig")

        ComposeScreen.click("E-Mail-Adresse")
        ComposeScreen.waitFor("Aktuell: anna@neu.example")
        ComposeScreen.type("Dein Passwort", Peer.PASSWORD)
        ComposeScreen.click("E-Mail entfernen")
        ComposeScreen.waitFor("E-Mail entfernt. Anmelden geht weiter mit deinem Benutzernamen.")
        // Removing the address needs the password, and leaves the account with no email.
        assertNull(account().email)
    }

    @Test
    fun webLoginByQrCode() {
        val activity = settings()
        ComposeScreen.click("Im Browser anmelden")
        scanned(activity, "https://example.org/kein-code")
        // A QR code that is not a login code only produces a toast.
        ComposeScreen.waitUntil { ShadowToast.getTextOfLatestToast() == "Das ist kein SentChat-Anmeldecode." }

        // The browser side asks for a login code, sending a Firefox user agent. The phone then
        // scans it in the form "sentchat-login:" followed by the code.
        val code = Regex("\"code\":\"([^\"]+)\"").find(String(http("POST", "/api/weblogin", agent = "Mozilla/5.0 Firefox").second))!!.groupValues[1]
        ComposeScreen.click("Im Browser anmelden")
        scanned(activity, "sentchat-login:$code")
        ComposeScreen.waitFor("Im Browser anmelden?")
        ComposeScreen.click("Anmelden")
        ComposeScreen.waitUntil { server.store.tx { webLogins.getValue(code).token } != null }
        // Confirming gives the web login a session token, and that session belongs to anna.
        assertEquals(me, server.store.tx { sessions.getValue(webLogins.getValue(code).token!!).userId })
    }

    @Test
    fun connectedDevicesListAndSignOneOut() {
        // A second session, made with a laptop user agent, which the device list then shows as its
        // name.
        http("POST", "/api/auth/login", """{"email":"anna@example.org","password":"${Peer.PASSWORD}"}""", agent = "Mozilla/5.0 Laptop")
        settings()
        ComposeScreen.click("Angemeldete Geräte")
        ComposeScreen.waitFor("Mozilla/5.0 Laptop")
        assertTrue(ComposeScreen.shows("Dieses Gerät"))
        clickEnabled("Abmelden", last = true)
        ComposeScreen.waitFor("Gerät abmelden?")
        // The first click asks; the second confirms in the "Gerät abmelden?" dialog.
        clickEnabled("Abmelden", last = true)
        ComposeScreen.waitUntil { !ComposeScreen.shows("Mozilla/5.0 Laptop") }
        // Only this app's own session is left for anna.
        assertEquals(listOf("Android-App"), server.store.tx { sessions.values.filter { it.userId == me }.map { it.name } })
    }

    @Test
    fun exportDownloadsTheZipWithTheSessionToken() {
        settings()
        ComposeScreen.click("Datenschutz")
        ComposeScreen.click("Meine Daten herunterladen")
        // Including own files is what adds files=true to the export URL.
        ComposeScreen.click("Eigene Fotos, Videos und Dateien mitnehmen (kann groß werden)")
        ComposeScreen.click("Herunterladen")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The download id is not known, so the first request found among ids 0 to 2 is used. The
        // count check above makes it the only one.
        val request = shadowOf((0L..2L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals("${server.url}/api/me/export?files=true", request.uri.toString())
        // The app's session token travels as a request header, so the download manager can fetch
        // the export on its own.
        val auth = request.requestHeaders.single { it.first == "Authorization" }.second

        // What the download manager then fetches: the server's ZIP for this account.
        val (status, zip) = http("GET", "/api/me/export?files=true", authorization = auth)
        assertEquals(200, status)
        // Lists the entry names by reading nextEntry until it returns null.
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue(names.toString(), "konto.json" in names)
    }

    @Test
    fun deleteAccountNeedsPasswordAndConsentThenLogsOut() {
        settings()
        ComposeScreen.click("Datenschutz")
        ComposeScreen.click("Konto löschen")
        ComposeScreen.type("Passwort zur Bestätigung", Peer.PASSWORD)
        // With the password entered but consent not yet given, the delete button is still
        // disabled.
        assertTrue(SemanticsProperties.Disabled in ComposeScreen.node("Endgültig löschen", SemanticsActions.OnClick).config)
        ComposeScreen.click("Ja, ich möchte mein Konto löschen.")
        ComposeScreen.click("Endgültig löschen")
        ComposeScreen.waitUntil { loggedOut }
        // The account record stays in the store, marked by a non-zero deletedAt.
        assertNotEquals(0L, account().deletedAt)
        assertNull(runBlocking { ServiceLocator.prefs.currentToken() })
    }

    @Test
    fun doNotDisturbAndTheCallAllowList() {
        val bert = server.peer("bert")
        server.store.tx { makeFriends(me, bert.user.id) }
        // Refreshing loads Bert into the client's friend list, which the exceptions dialog shows.
        runBlocking { ServiceLocator.friends.refresh() }
        settings()
        ComposeScreen.click("Anrufe")
        ComposeScreen.click("Nicht stören")
        ComposeScreen.waitUntil { account().user.dnd }
        ComposeScreen.click("Ausnahmen")
        ComposeScreen.waitFor("Bert")
        ComposeScreen.click("Bert")
        ComposeScreen.waitUntil { bert.user.id in account().callAllow }
        ComposeScreen.click("Fertig")
        ComposeScreen.click("Nicht stören")
        // The second tap on the same entry turns do-not-disturb off again.
        ComposeScreen.waitUntil { !account().user.dnd }
    }

    @Test
    fun invitesShareCopyRenewAndAutoFriend() {
        val activity = settings()
        ComposeScreen.click("Freunde einladen")
        // Read before the dialog loads, so it can later be compared with the renewed code.
        val code = account().inviteCode
        ComposeScreen.waitFor("Dein Einladungslink")
        // The invite link is the only text on screen that starts with "http".
        val link = ComposeScreen.texts().single { it.startsWith("http") }

        ComposeScreen.click("Teilen")
        ComposeScreen.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Sharing starts a chooser, whose EXTRA_INTENT holds the actual share with the link and
        // the code in its text.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link))
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))

        ComposeScreen.click("Kopieren")
        assertEquals(link, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        ComposeScreen.click("Neuen Link erstellen")
        ComposeScreen.click("Neuer Link")
        // Renewing changes the stored code, and the hint text then shows the new one.
        ComposeScreen.waitUntil { account().inviteCode != code && ComposeScreen.shows("Oder den Code ${account().inviteCode} weitergeben – er wird bei der Registrierung eingegeben. Nur wer deinen Link oder Code hat, kann sich als von dir eingeladen anmelden.") }
        // The old link is no longer shown anywhere.
        assertFalse(ComposeScreen.shows(link))

        assertTrue(account().autoFriend)
        // A lambda, so the switch is looked up fresh each time. The auto-friend switch is the only
        // toggleable node on this page.
        val switch = { ComposeScreen.nodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null } }
        switch().config[SemanticsActions.OnClick].action!!.invoke()
        ComposeScreen.waitUntil { !account().autoFriend && ComposeScreen.shows("Du bekommst stattdessen eine Freundschaftsanfrage und entscheidest selbst.") }

        // Unsaved, the switch goes back and says so.
        server.server.stop()
        switch().config[SemanticsActions.OnClick].action!!.invoke()
        ComposeScreen.waitUntil { ShadowToast.getTextOfLatestToast() == "Einstellung konnte nicht gespeichert werden" }
        // The second tap tried to turn the switch back on. When saving fails it shows the toast
        // and goes back to Off, the state saved last.
        assertEquals(ToggleableState.Off, switch().config[SemanticsProperties.ToggleableState])
    }

    /** The scanner (the host's part) hands its result back to the app. */
    private fun scanned(activity: Activity, contents: String) {
        val started = shadowOf(activity).nextStartedActivityForResult
        // The scanner's result comes back as the "SCAN_RESULT" extra, answering the request the
        // screen started just before.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        // Lets the result's handling run before the test goes on.
        ComposeScreen.idle()
    }

    /** A plain HTTP call to the stand-in server, as a browser or the download manager makes it. */
    private fun http(method: String, path: String, body: String? = null, agent: String? = null, authorization: String? = null): Pair<Int, ByteArray> {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // The user agent is sent only when given. The device list shows it as the session's name.
        agent?.let { c.setRequestProperty("User-Agent", it) }
        authorization?.let { c.setRequestProperty("Authorization", it) }
        // A body is always sent as JSON, with output turned on before the stream is written.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Responses with status 400 or higher are read from errorStream, since reading inputStream
        // would throw for them. The result pairs the status with the body bytes.
        return c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes() }
    }
}
