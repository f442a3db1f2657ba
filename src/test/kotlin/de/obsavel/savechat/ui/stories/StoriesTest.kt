/*
 * Exercises stories from the chat list's strip on `ChatsScreen`. Peers post through the HTTP API,
 * and friendships are set directly in the server's store. `showChats` opens the screen and asks
 * for a stories refresh. `loaded` then waits until the app's story groups and friends match this
 * test's data, since that state lives in `ServiceLocator` across tests. The viewer is driven with
 * raw touch events sent to the newest window's Compose root, so taps on either side and holds can
 * be checked. Their effects are read from the server's view records, conversations and media.
 */
package de.obsavel.savechat.ui.stories

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.MimeTypeMap
import androidx.compose.ui.platform.ViewRootForTest
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Story
import de.obsavel.savechat.data.model.StoryTextRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.chats.ChatsScreen
import io.ktor.http.HttpMethod
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Stories from the chat list's strip: viewing, replying, the owner's viewers and delete, posting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class StoriesTest {
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User

    @Before
    fun signIn() {
        me = server.signIn("anna")
    }

    /**
     * Creates a peer and records it in the store as a friend of the signed-in user.
     */
    private fun friend(name: String): Peer = server.peer(name).also { p -> server.store.tx { makeFriends(me.id, p.user.id) } }

    /**
     * Posts a text story with a fixed background color and returns the server's `Story`.
     */
    private fun post(peer: Peer, text: String): Story =
        runBlocking { peer.post<StoryTextRequest, Story>("/api/stories/text", StoryTextRequest(text, "#8b5cf6")) }

    /**
     * Returns the activity from `show`, which the posting test needs for the picker, after
     * starting the stories refresh.
     */
    private fun showChats() = ComposeScreen.show { ChatsScreen({}, {}, {}, {}, {}) }.also {
        ServiceLocator.stories.refresh()
    }

    /** Waits for this test's friends and story owners, not those an earlier test of this class left loaded. */
    private fun loaded(vararg owners: String) = ComposeScreen.waitUntil {
        // Compares sets, so order does not matter; the friends list must match the store's friend
        // ids for the signed-in user.
        ServiceLocator.stories.groups.value.map { it.user.id }.toSet() == owners.toSet() &&
            ServiceLocator.friends.friends.value.map { it.id }.toSet() == server.store.tx { friendIds(me.id) }.toSet()
    }

    /**
     * The keys of a story's views are the ids of the users who viewed it.
     */
    private fun viewedBy(story: Story) = server.store.tx { stories.first { it.id == story.id }.views.keys.toSet() }

    /** Touches the open story at [x], a fraction of its width: puts a finger [down], lifts it [up]. */
    private fun touch(x: Float, down: Boolean = true, up: Boolean = true) {
        // Walks the view tree depth first and returns the first `ViewRootForTest` found, the
        // Compose root.
        fun find(v: View): View? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The last window view is the newest one, so touches reach the open story viewer.
        val root = find(WindowManagerGlobal.getInstance().windowViews.last())!!
        val t = SystemClock.uptimeMillis()
        // `x` is a fraction of the root's width at half its height; e.g. 0.9 touches near the
        // right edge and 0.1 near the left.
        val (px, py) = root.width * x to root.height / 2f
        // Down and up share the down time `t`; the up comes 50 ms later as a short tap, and
        // passing `up = false` or `down = false` splits a hold across two calls.
        if (down) root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0))
        if (up) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0))
        ComposeScreen.idle()
    }

    @Test
    fun viewerMovesOnPausesAndMarksViewed() {
        val cara = friend("cara")
        val bert = friend("bert")
        val drei = post(cara, "Drei")
        // Keeps the first friend's story timestamp apart from the two posted after it.
        Thread.sleep(5)
        val eins = post(bert, "Eins")
        val zwei = post(bert, "Zwei")
        showChats()
        ComposeScreen.waitFor("Bert")
        loaded(cara.user.id, bert.user.id)
        ComposeScreen.idle() // the strip takes the loaded groups

        ComposeScreen.click("Bert")
        ComposeScreen.waitFor("Eins")
        // Opening the viewer records the first story as viewed by the signed-in user on the
        // server.
        ComposeScreen.waitUntil { viewedBy(eins) == setOf(me.id) }
        // A touch on the right moves forward and one on the left moves back.
        touch(0.9f)
        ComposeScreen.waitFor("Zwei")
        touch(0.1f)
        ComposeScreen.waitFor("Eins")

        // Held down, the story stays (5 s would move it on), and it goes on after the release.
        touch(0.1f, up = false)
        // Lets 400 ms pass with the finger still down.
        ComposeScreen.idle(400)
        assertTrue(ComposeScreen.shows("Eins"))
        touch(0.1f, down = false)
        ComposeScreen.waitFor("Zwei")
        // After the first friend's two stories, the viewer moves on to the other friend's story.
        ComposeScreen.waitFor("Drei")
        ComposeScreen.waitUntil { !ComposeScreen.shows("Drei") }
        assertTrue("the viewer closed after the last story", ComposeScreen.shows("Deine Story"))
        // Each story shown was recorded as viewed by the signed-in user.
        assertEquals(listOf(setOf(me.id), setOf(me.id)), listOf(viewedBy(zwei), viewedBy(drei)))
    }

    @Test
    fun replyBecomesAChatMessage() {
        val bert = friend("bert")
        val story = post(bert, "Sonne am See")
        showChats()
        ComposeScreen.waitFor("Bert")
        loaded(bert.user.id)
        ComposeScreen.idle()
        ComposeScreen.click("Bert")
        ComposeScreen.waitFor("Sonne am See")

        ComposeScreen.type("Antworten …", "Schön!")
        ComposeScreen.click("Senden")
        // Waits for any conversation holding the reply, since the reply may create one.
        ComposeScreen.waitUntil { server.store.tx { convs.values.any { c -> c.messages.any { it.m.text == "Schön!" } } } }
        // `single()` checks that the reply created exactly one conversation holding exactly one
        // message.
        val sent = server.store.tx { convs.values.single().messages.single().m }
        // The message comes from the signed-in user and carries the id of the story it answers.
        assertEquals(listOf(me.id, story.id), listOf(sent.senderId, sent.storyId))
        assertEquals(setOf(me.id, bert.user.id), server.store.tx { convs.values.single().members.keys })
    }

    @Test
    fun ownerSeesViewersAndDeletes() {
        val bert = friend("bert")
        // The user's own story is posted through the app's API, so it is owned by the signed-in
        // user.
        runBlocking { ServiceLocator.api.postStoryText("Mein Tag", "#10b981") }
        val story = server.store.tx { stories.single() }
        // The peer views the story over the HTTP API, so the owner's view count shows one.
        runBlocking { bert.call(HttpMethod.Post, "/api/stories/${story.id}/view") }
        showChats()
        loaded(me.id)
        ComposeScreen.idle()

        ComposeScreen.click("Deine Story")
        ComposeScreen.waitFor("Mein Tag")
        // Tapping the view count opens the list of viewers.
        ComposeScreen.click("1 gesehen")
        ComposeScreen.waitFor("Gesehen von")
        ComposeScreen.waitFor("Bert")

        ComposeScreen.click("Story löschen")
        ComposeScreen.waitUntil { !ComposeScreen.shows("Mein Tag") }
        assertTrue(server.store.tx { stories.isEmpty() })
        // Deleting also empties the app's loaded story groups, not only the server's list.
        ComposeScreen.waitUntil { ServiceLocator.stories.groups.value.isEmpty() }
    }

    @Test
    fun postsATextAndAPhotoStory() {
        // `showChats` returns the activity, which is needed to answer the picker later.
        val activity = showChats()
        ComposeScreen.waitFor("Deine Story")
        ComposeScreen.click("Neue Story")
        ComposeScreen.click("Text-Story")
        ComposeScreen.type("Schreib etwas …", "Hallo Welt")
        ComposeScreen.click("Posten")
        ComposeScreen.waitUntil { server.store.tx { stories.size } == 1 }
        val text = server.store.tx { stories.single() }
        // A text story gets the first entry of `StoryColors` as its background and no media.
        assertEquals(listOf("Hallo Welt", StoryColors.first(), null), listOf(text.text, text.background, text.mediaId))
        ComposeScreen.waitUntil { !ComposeScreen.shows("Hallo Welt") } // the composer closes

        // A photo picked in the system picker, with a caption.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // Writes a four-byte file in the cache to be returned by the picker.
        val file = File(activity.cacheDir, "see.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) }
        ComposeScreen.click("Neue Story")
        ComposeScreen.click("Foto oder Video wählen")
        val request = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker intent the tap started, routing the file's URI back to its launcher.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ComposeScreen.idle()
        ComposeScreen.type("Optional: beschriften", "Am See")
        ComposeScreen.click("Posten")
        ComposeScreen.waitUntil { server.store.tx { stories.size } == 2 }
        val photo = server.store.tx { stories.last() }
        assertEquals(listOf("Am See", "image/png"), listOf(photo.text, photo.mime))
        // The uploaded media holds all four bytes of the picked file.
        assertEquals(4, server.store.tx { media[photo.mediaId]!!.bytes.size })
        // The composer closes after posting, so the caption field's text is gone.
        ComposeScreen.waitUntil { !ComposeScreen.shows("Am See") }
    }
}
