/*
 * Drives the admin's reports and the ideas board end to end, checking both what the screen shows
 * and what the server's store holds. Each test starts signed in without a live connection. Peers
 * created through the rule call the server's HTTP API directly, either to seed data or to act from
 * another device. `server.store.tx` reads or changes server state. The ideas test connects the app
 * itself because it needs comments pushed to an open screen. UI steps that depend on a server
 * round trip use `waitFor` or `waitUntil` rather than asserting at once.
 */
package de.obsavel.savechat.ui.settings

import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The admin's reports and the ideas board, both opened from SettingsScreen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AdminAndIdeasTest {
    @get:Rule val server = StandInServerRule()

    @Before
    fun signIn() {
        // `connect = false` signs in without opening the live connection; only the ideas test,
        // which needs pushed updates, connects later through `connectApp`.
        server.signIn("anna", connect = false)
    }

    @Test
    fun adminReportsOpenOnlyWithTheAdminPasswordAndAreMarkedHandled() {
        val bert = server.peer("bert")
        val carl = server.peer("carl")
        // One peer reports another over the HTTP API before the screen opens, so the reports list
        // has exactly one open entry. Its reason and note appear in the assertions below.
        runBlocking { bert.call(HttpMethod.Post, "/api/users/${carl.user.id}/report", """{"reason":"Spam","note":"Schickt Werbung"}""") }

        ComposeScreen.show { SettingsScreen({}, {}, {}, {}) }
        ComposeScreen.click("Meldungen")
        ComposeScreen.type("Admin-Passwort", "falsch")
        ComposeScreen.click("Öffnen")
        ComposeScreen.waitFor("Falsches Passwort oder Server nicht erreichbar.")
        // After a wrong password the report's reason must not be visible, proving the list stayed
        // closed.
        assertTrue(!ComposeScreen.shows("Spam"))

        ComposeScreen.type("Admin-Passwort", server.store.adminPassword)
        ComposeScreen.click("Öffnen")
        ComposeScreen.waitFor("Spam")
        // Each of these texts must be present in the opened report: the open count, the reported
        // user, the reporting user and the note.
        listOf("1 offen", "Carl (@carl)", "Bert (@bert)", "Schickt Werbung").forEach { ComposeScreen.node(it) }

        ComposeScreen.click("Als erledigt markieren")
        ComposeScreen.waitFor("Alles erledigt")
        // Checks that the handled flag reached the server's store, not only the screen.
        ComposeScreen.waitUntil { server.store.tx { reports.single().handled } }
        // Handled reports are hidden until this toggle shows them, which is why the reopen button
        // is reachable only after it.
        ComposeScreen.click("Erledigte mit anzeigen")
        ComposeScreen.click("Wieder als offen markieren")
        // Reopening clears the flag on the server and brings the open count back to one.
        ComposeScreen.waitUntil { !server.store.tx { reports.single().handled } && ComposeScreen.shows("1 offen") }
    }

    @Test
    fun ideasBoardSubmitCommentDeleteWithdrawAndLiveUpdates() {
        val team = server.peer("team")
        // The peer is made an admin directly in the store; after this, the list shows its comments
        // with a team prefix and marks the idea as answered.
        server.store.tx { accounts.getValue(team.user.id).admin = true }
        // Opens the live connection so comments posted later by the peer reach the open screen
        // without a reload.
        server.connectApp()

        ComposeScreen.show { SettingsScreen({}, {}, {}, {}) }
        ComposeScreen.click("Ideen")
        ComposeScreen.waitFor("Noch keine Ideen")
        ComposeScreen.click("Idee einreichen")
        ComposeScreen.type("Kurz und knackig", "Dunkles Widget")
        ComposeScreen.type("Beschreibung (optional)", "Passend zum Design")
        ComposeScreen.click("Einreichen")
        ComposeScreen.waitFor("Nachricht an das Team …")
        ComposeScreen.waitFor("Passend zum Design")
        // The idea's id is read from the store because the screen does not show it; `single()`
        // also fails if more than one idea exists.
        val id = server.store.tx { ideas.values.single().id }

        ComposeScreen.type("Nachricht an das Team …", "Gern mit Akzentfarbe")
        ComposeScreen.click("Senden")
        ComposeScreen.waitFor("Gern mit Akzentfarbe")
        // The team answers from its own phone; the open chat shows it as it comes.
        runBlocking { team.call(HttpMethod.Post, "/api/ideas/$id/comments", """{"text":"Ist notiert!"}""") }
        ComposeScreen.waitFor("Ist notiert!")

        longClick("Gern mit Akzentfarbe")
        ComposeScreen.click("Nachricht löschen")
        ComposeScreen.waitUntil { !ComposeScreen.shows("Gern mit Akzentfarbe") }
        // Deleting removed only the user's own comment on the server, leaving the admin's answer
        // as the sole comment.
        assertEquals(listOf("Ist notiert!"), server.store.tx { ideas.getValue(id).comments.map { it.text } })

        // Goes back from the idea's conversation to the ideas list.
        clickEnabled("Zurück", last = true)
        // The list row previews the newest comment with its author's team prefix.
        ComposeScreen.waitFor("Team: Ist notiert!")
        ComposeScreen.node("Beantwortet")
        // The list follows as well.
        runBlocking { team.call(HttpMethod.Post, "/api/ideas/$id/comments", """{"text":"Noch eine Frage?"}""") }
        ComposeScreen.waitFor("Team: Noch eine Frage?")

        ComposeScreen.click("Dunkles Widget")
        ComposeScreen.waitFor("Zurückziehen")
        ComposeScreen.click("Zurückziehen")
        ComposeScreen.waitFor("Idee zurückziehen?")
        // The confirm dialog repeats the label of the button that opened it, so `last = true` taps
        // the dialog's button.
        clickEnabled("Zurückziehen", last = true)
        ComposeScreen.waitFor("Noch keine Ideen")
        assertEquals("Idee zurückgezogen", ShadowToast.getTextOfLatestToast())
        // Withdrawing deletes the idea on the server, not just from the list.
        assertTrue(server.store.tx { ideas.isEmpty() })
    }
}
