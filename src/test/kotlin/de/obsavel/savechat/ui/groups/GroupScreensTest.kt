/*
 * Tests group creation, the group info screen and invite links. anna is friends with bert and cara
 * before every test. Groups are made either by the app's own API, which makes anna the creator, or
 * by bert posting directly, which makes anna a plain member. Afterwards the server's group record
 * is read through group() and compared with what the screen showed. Navigation callbacks record
 * tagged strings in opened instead of navigating, so taps can be checked in order.
 */
package de.obsavel.savechat.ui.groups

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateGroupRequest
import de.obsavel.savechat.data.model.GroupInvite
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Creating, joining and managing groups (GroupScreens) against the stand-in server; Bert and Cara act as [Peer]s. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class GroupScreensTest {
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User
    private lateinit var bert: Peer
    private lateinit var cara: Peer
    private val opened = mutableListOf<String>()

    @Before
    fun friends() {
        me = server.signIn("anna")
        bert = server.peer("bert")
        cara = server.peer("cara")
        // Friendships are needed because the create and add-members screens only offer friends to
        // pick.
        server.store.tx { makeFriends(me.id, bert.user.id); makeFriends(me.id, cara.user.id) }
    }

    /**
     * Returns the activity hosting the screen, so a test can answer the picture picker it starts.
     * Each callback records a tag, and the overview callback also records the title it was given.
     */
    private fun info(conversationId: String) = ComposeScreen.show {
        GroupInfoScreen(
            conversationId, onBack = { opened += "back" }, onOpenContact = { opened += "contact:$it" },
            onOpenOverview = { id, title -> opened += "overview:$id:$title" }, onLeft = { opened += "left" },
        )
    }

    /**
     * getValue throws if the id is unknown, so a deleted or never-created group fails the test at
     * once.
     */
    private fun group(id: String) = server.store.tx { convs.getValue(id) }

    /**
     * Bert creates a group titled "Lesekreis" with the given member ids. The server adds bert
     * himself, which is why passing one id gives "2 Mitglieder".
     */
    private fun bertsGroup(vararg members: String) =
        runBlocking { bert.post<CreateGroupRequest, Conversation>("/api/groups", CreateGroupRequest("Lesekreis", members.toList())) }

    @Test
    fun createNeedsATitleAndStartsWithThePickedFriends() {
        var created: String? = null
        ComposeScreen.show { CreateGroupScreen(onBack = {}, onCreated = { created = it }) }
        ComposeScreen.waitFor("Cara")
        ComposeScreen.click("Gruppe erstellen")
        // Pressing create with an empty name only shows the validation message. The id callback is
        // not expected until a name is set.
        ComposeScreen.waitFor("Bitte einen Gruppennamen eingeben.")

        ComposeScreen.type("Gruppenname", "Wanderfreunde")
        ComposeScreen.click("Bert")
        // The counter counts only picked friends. The creator is added as well, which is why the
        // server has two members.
        ComposeScreen.waitFor("Mitglieder (1)")
        ComposeScreen.click("Gruppe erstellen")
        ComposeScreen.waitUntil { created != null }
        assertEquals("Wanderfreunde", group(created!!).title)
        assertEquals(setOf(me.id, bert.user.id), group(created!!).members.keys)
        // The client's own conversation list already has the new group, with no manual refresh.
        assertTrue(ServiceLocator.chats.conversations.value.any { it.id == created })
    }

    @Test
    fun adminRenamesSetsThePictureManagesMembersMutesLocksAndSharesTheInviteLink() {
        // Created through anna's API client, so anna is the admin and the group has three members:
        // anna, bert and cara.
        val id = runBlocking { ServiceLocator.api.createGroup("Wanderfreunde", listOf(bert.user.id, cara.user.id)) }.id
        val activity = info(id)
        ComposeScreen.waitFor("3 Mitglieder")

        ComposeScreen.type("Gruppenname", "Bergfreunde")
        ComposeScreen.click("Umbenennen")
        // The name field already holds the typed text once. A second occurrence only appears after
        // the rename has come back from the server.
        ComposeScreen.waitUntil { ComposeScreen.texts().count { it == "Bergfreunde" } == 2 }
        assertEquals("Bergfreunde", group(id).title)

        // The node with the text "B" starts the picture picker, as the started activity on the
        // next line shows.
        ComposeScreen.click("B")
        val pick = shadowOf(activity).nextStartedActivityForResult
        val photo = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "gruppe.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Answers the picker with the three-byte file's Uri. The upload counts as done once the
        // server's record has an avatarId.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        ComposeScreen.waitUntil { group(id).avatarId != null }

        ComposeScreen.click("Bert verwalten")
        ComposeScreen.click("Zum Admin machen")
        // Two "Admin" labels means anna's and now bert's.
        ComposeScreen.waitUntil { ComposeScreen.texts().count { it == "Admin" } == 2 }
        assertEquals("admin", group(id).members.getValue(bert.user.id).role)
        ComposeScreen.click("Cara verwalten")
        ComposeScreen.click("Aus der Gruppe entfernen")
        // Removing cara brings the count from 3 down to 2. She can then be picked again in the add
        // dialog, whose button shows the number picked.
        ComposeScreen.waitFor("2 Mitglieder")
        ComposeScreen.click("Mitglieder hinzufügen")
        ComposeScreen.click("Cara")
        ComposeScreen.click("Hinzufügen (1)")
        ComposeScreen.waitFor("3 Mitglieder")
        assertTrue(cara.user.id in group(id).members)

        ComposeScreen.click("Stummschalten")
        // Muting is stored on anna's own member entry, not on the group as a whole.
        ComposeScreen.waitUntil { group(id).members.getValue(me.id).muted }
        ComposeScreen.click("Bildschirmfotos sperren")
        ComposeScreen.waitUntil { group(id).screenshotsBlocked }

        ComposeScreen.click("Link erstellen")
        ComposeScreen.waitUntil { group(id).inviteToken != null }
        val first = group(id).inviteToken
        // The shown link is the server URL, then "/join/", then the current token.
        ComposeScreen.waitFor("${server.url}/join/$first")
        ComposeScreen.click("Erneuern")
        // Renewing must replace the token, not just show the old one again.
        ComposeScreen.waitUntil { group(id).inviteToken != first }
        ComposeScreen.waitFor("${server.url}/join/${group(id).inviteToken}")
        ComposeScreen.click("Ausschalten")
        ComposeScreen.waitFor("Link erstellen")
        // Turning the link off clears the token, and the create button comes back.
        assertEquals(null, group(id).inviteToken)

        ComposeScreen.click("Bert")
        ComposeScreen.click("Medien, Dateien & Links")
        // The overview callback gets the title after the rename, not the title the group was
        // created with.
        assertEquals(listOf("contact:${bert.user.id}", "overview:$id:Bergfreunde"), opened)
    }

    @Test
    fun aMemberSeesNoAdminControlsAndLeaves() {
        // Bert is the creator, so anna is a plain member and none of the three admin-only labels
        // may appear.
        val id = bertsGroup(me.id).id
        info(id)
        ComposeScreen.waitFor("2 Mitglieder")
        assertFalse(ComposeScreen.shows("Umbenennen"))
        assertFalse(ComposeScreen.shows("Bert verwalten"))
        assertFalse(ComposeScreen.shows("Link erstellen"))

        ComposeScreen.click("Gruppe verlassen")
        // Leaving takes two taps: the action, then the confirmation in its dialog.
        ComposeScreen.click("Verlassen")
        ComposeScreen.waitUntil { "left" in opened }
        assertFalse(me.id in group(id).members)
        // Leaving also drops the group from the client's conversation list.
        assertTrue(ServiceLocator.chats.conversations.value.none { it.id == id })
    }

    @Test
    fun anInviteLinkShowsTheGroupAndJoinsIt() {
        val id = bertsGroup(cara.user.id).id
        // Bert creates the invite through a raw POST, and the response body is decoded with his
        // own Json. The token must be non-null for the test to go on.
        val token = runBlocking { bert.json.decodeFromString(GroupInvite.serializer(), bert.call(HttpMethod.Post, "/api/groups/$id/invite")) }.token!!
        ComposeScreen.show { JoinGroupScreen(token, onBack = {}, onOpenGroup = { opened += it }) }
        ComposeScreen.waitFor("Lesekreis")
        // The preview shows the title and member count before joining: bert and cara make 2.
        assertTrue(ComposeScreen.shows("2 Mitglieder"))

        ComposeScreen.click("Beitreten")
        // onOpenGroup gets the group id, and only once.
        ComposeScreen.waitUntil { opened == listOf(id) }
        assertTrue(me.id in group(id).members)
        assertNotNull(ServiceLocator.chats.conversations.value.firstOrNull { it.id == id })
    }

    @Test
    fun anUnknownInviteLinkShowsTheServersMessage() {
        // A token the server doesn't know. The screen shows the server's message and offers no
        // join button.
        ComposeScreen.show { JoinGroupScreen("abgelaufen", onBack = {}, onOpenGroup = { opened += it }) }
        ComposeScreen.waitFor("Der Einladungslink ist ungültig oder abgelaufen.")
        assertFalse(ComposeScreen.shows("Beitreten"))
    }
}
