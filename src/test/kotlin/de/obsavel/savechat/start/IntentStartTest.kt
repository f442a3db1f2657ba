package de.obsavel.savechat.start

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateGroupRequest
import de.obsavel.savechat.data.model.GroupInvite
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.ComposeScreen.click
import de.obsavel.savechat.testing.ComposeScreen.shows
import de.obsavel.savechat.testing.ComposeScreen.waitFor
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What other apps hand to MainActivity: chat and invite links, shared text and files. */
@RunWith(RobolectricTestRunner::class)
class IntentStartTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A VIEW intent whose data is the parsed link, as a browser or another app sends it.
     */
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun aChatLinkOpensTheChatAtItsMessage() {
        server.signIn("anna")
        tourSeen()
        val bert = server.peer("bert")
        val chat = server.chatWith(bert)
        val sent = runBlocking {
            (1..30).map { bert.call(HttpMethod.Post, "/api/conversations/${chat.id}/messages", """{"text":"Nachricht $it"}""") }
        }.map { bert.json.decodeFromString(Message.serializer(), it) }
        // sent[11] is the twelfth message, so its text is "Nachricht 12".
        startApp(view("savechat://chat/${chat.id}?m=${sent[11].id}"))
        // Neither the first nor the thirtieth message may show, so the chat must open scrolled to
        // the linked message, not at its start or at its newest end.
        waitUntil { shows("Nachricht 12") && !shows("Nachricht 1") && !shows("Nachricht 30") }
    }

    @Test
    fun inviteLinksOpenTheGroupToJoin() {
        val anna = server.signIn("anna")
        tourSeen()
        val bert = server.peer("bert")
        // Bert makes a group with no other members and then an invite; token!! fails the test if
        // the server returns no token.
        val token = runBlocking {
            val group: Conversation = bert.post("/api/groups", CreateGroupRequest("Wanderfreunde", emptyList()))
            bert.post<Unit, GroupInvite>("/api/groups/${group.id}/invite", Unit).token!!
        }
        // A link from the browser starts the app; one from another app reaches it while it runs.
        val running = startApp(view("https://messenger.example/join/$token"))
        waitFor("Wanderfreunde")
        // "1 Mitglied" shows that the link only opens the group: anna is not a member yet.
        assertTrue(shows("1 Mitglied"))
        click("Zurück")
        waitFor("Einstellungen")
        // newIntent hands the second link to the running activity, and it uses another scheme than
        // the first.
        running.newIntent(view("sentchat://join/$token"))
        waitFor("Beitreten")
        click("Beitreten")
        // The join is checked in the server's store, not only on screen.
        waitUntil { server.store.tx { convs.values.single { it.title == "Wanderfreunde" }.members.containsKey(anna.id) } }
        waitUntil { !shows("Beitreten") && shows("Wanderfreunde") }
    }

    @Test
    fun sharedTextGoesToTheChosenChat() {
        val anna = server.signIn("anna")
        tourSeen()
        val chat = server.chatWith(server.peer("bert"))
        startApp(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Schau dir das an"))
        waitFor("Senden an …")
        assertTrue(shows("Text"))
        waitUntil { !shows("Einstellungen") } // home has faded out
        click("Bert")
        waitUntil { server.store.tx { convs[chat.id]!!.messages.any { it.m.senderId == anna.id && it.m.text == "Schau dir das an" } } }
        waitUntil { shows("Schau dir das an") && !shows("Senden an …") }
        // The chat stays once the share picker has faded out, and Back from it goes home.
        ComposeScreen.idle(60)
        assertFalse(shows("Einstellungen"))
        click("Zurück")
        waitFor("Einstellungen")
        assertFalse(shows("Senden an …"))
    }

    @Test
    fun sharedFilesGoToTheChosenChat() {
        server.signIn("anna")
        tourSeen()
        val chat = server.chatWith(server.peer("bert"))
        // Each file is written to the cache with its own known content and passed as a file Uri.
        val files = listOf("urlaub.txt", "plan.txt").map { name ->
            Uri.fromFile(File(app.cacheDir, name).apply { writeText("Inhalt von $name") })
        }
        startApp(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files)))
        waitFor("2 Dateien")
        waitUntil { !shows("Einstellungen") }
        click("Bert")
        // Two files should give exactly two messages.
        waitUntil { server.store.tx { convs[chat.id]!!.messages.size } == 2 }
        // The expected order of the contents is the order of the Uris in the intent.
        assertEquals(
            listOf("Inhalt von urlaub.txt", "Inhalt von plan.txt"),
            server.store.tx { convs[chat.id]!!.messages.map { String(media[it.m.mediaId]!!.bytes) } },
        )
    }
}
