/*
 * Checks three parts that react to socket traffic without any screen open: saving received media
 * to MediaStore, the PollStore of polls and the home-screen widget. Each test signs Anna in
 * without a socket, creates peers and chats on the server, then calls connectApp, and from then on
 * drives the app only through what peers post over HTTP. Results are read from Robolectric shadows
 * or from app state with waitUntil, since the work runs off the test thread.
 */
package de.obsavel.savechat

import android.appwidget.AppWidgetManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Poll
import de.obsavel.savechat.data.model.PollRequest
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.chat.PollStore
import de.obsavel.savechat.widget.ChatsWidgetProvider
import java.io.ByteArrayOutputStream
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What SaveChatApp and ServiceLocator start beside the screens, following the socket: media auto-save, polls, widget. */
@RunWith(RobolectricTestRunner::class)
class SocketListenersTest {
    /**
     * 500 characters sent as the body of every media upload, so each saved file can be compared
     * with it.
     */
    private companion object { val MEDIA = "0123456789".repeat(50) }

    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<SaveChatApp>()

    /**
     * Posts a text as the peer over HTTP; the app learns of it only through its socket.
     */
    private fun Peer.say(conversationId: String, text: String) =
        runBlocking { call(HttpMethod.Post, "/api/conversations/$conversationId/messages", """{"text":"$text"}""") }

    /**
     * Uploads MEDIA as the file, with name, mime type and viewOnce in the query.
     */
    private fun Peer.sendMedia(conversationId: String, name: String, mime: String, viewOnce: Boolean = false) =
        runBlocking { call(HttpMethod.Post, "/api/conversations/$conversationId/media?name=$name&mime=$mime&viewOnce=$viewOnce", MEDIA) }

    @Test
    fun receivedMediaIsSavedToTheGalleryWhenTheSettingIsOnAndByHand() {
        server.signIn("anna", connect = false)
        val bert = server.peer("bert")
        val chat = server.chatWith(bert)
        server.connectApp()
        val gallery = shadowOf(app.contentResolver)
        // Reads the display names of all inserts so far, in order, so the list also shows which
        // files were skipped.
        val saved = { gallery.insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) } }
        // The phone's MediaStore keeps the file of each entry the app creates (ids 1, 2, 3 here); the test does.
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The streams stand for images/1, videos/2 and images/3, matching the three expected saves
        // in order: eins.jpg, clip.mp4 and zwei.jpg.
        val files = listOf(images, videos, images).mapIndexed { i, table -> ByteArrayOutputStream().also { gallery.registerOutputStream(Uri.parse("$table/${i + 1}"), it) } }

        runBlocking { ServiceLocator.prefs.setSaveImages(true) }
        // The view-once image comes first while image saving is on; it must not be saved, which
        // the name list checks.
        bert.sendMedia(chat.id, "geheim.jpg", "image/jpeg", viewOnce = true)
        bert.sendMedia(chat.id, "eins.jpg", "image/jpeg")
        waitUntil { "eins.jpg" in saved() }
        // Images off and videos on: zwei.jpg must be skipped and clip.mp4 saved.
        runBlocking { ServiceLocator.prefs.setSaveImages(false); ServiceLocator.prefs.setSaveVideos(true) }
        bert.sendMedia(chat.id, "zwei.jpg", "image/jpeg")
        bert.sendMedia(chat.id, "clip.mp4", "video/mp4")
        waitUntil { "clip.mp4" in saved() }
        assertEquals(listOf("eins.jpg", "clip.mp4"), saved())
        // A video must go into the Video table under Movies/SentChat.
        assertEquals(videos, gallery.insertStatements.last().uri)
        assertEquals("Movies/SentChat", gallery.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        val zwei = ServiceLocator.chats.messages.value[chat.id]!!.single { it.mediaName == "zwei.jpg" }
        // UNDISPATCHED starts collecting at once, so the subscription exists before saveManually
        // sends its message.
        val told = ServiceLocator.appScope.async(start = CoroutineStart.UNDISPATCHED) { ServiceLocator.mediaSaver.events.first() }
        ServiceLocator.mediaSaver.saveManually(zwei)
        waitUntil { told.isCompleted }
        assertEquals("In der Galerie gespeichert.", told.getCompleted())
        // A manual save ignores the settings: zwei.jpg, skipped before, now lands third.
        assertEquals(listOf("eins.jpg", "clip.mp4", "zwei.jpg"), saved())
        // Each entry holds the downloaded file and is released (IS_PENDING 0) after it.
        assertEquals(List(3) { MEDIA }, files.map { it.toString() })
        assertEquals(3, gallery.updateStatements.count { it.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 })
    }

    @Test
    fun pollsAreLoadedAndReloadedFromTheirFrames() {
        server.signIn("anna", connect = false)
        val bert = server.peer("bert")
        val chat = server.chatWith(bert)
        server.connectApp()

        // Bert creates the poll over HTTP; PollStore must fill itself from the resulting frame,
        // with no call from the test.
        val poll = runBlocking { bert.post<PollRequest, Poll>("/api/conversations/${chat.id}/polls", PollRequest("Pizza?", listOf("Ja", "Nein"))) }
        waitUntil { PollStore.polls.value[poll.id] != null }
        assertEquals("Pizza?", PollStore.polls.value[poll.id]!!.question)
        // Votes for the first option; a voters count of 1 shows the store loaded the poll again
        // after the vote.
        runBlocking { bert.call(HttpMethod.Post, "/api/polls/${poll.id}/vote", """{"optionIds":["${poll.options[0].id}"]}""") }
        waitUntil { PollStore.polls.value[poll.id]!!.voters == 1 }
    }

    @Test
    fun theWidgetShowsTheNewestChatsAndFollowsThem() {
        server.signIn("anna", connect = false)
        val bert = server.peer("bert")
        val carl = server.peer("carl")
        val withBert = server.chatWith(bert)
        val withCarl = server.chatWith(carl)
        server.connectApp()
        bert.say(withBert.id, "Hallo Anna")
        // Bert's message puts his chat first, so the widget's first row is known before it exists.
        waitUntil { ServiceLocator.chats.conversations.value.first().id == withBert.id }

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creating the widget makes Robolectric call ChatsWidgetProvider.onUpdate, which draws
        // once with the current chat list.
        val widget = widgets.createWidget(ChatsWidgetProvider::class.java, R.layout.widget_chats)
        val text = { id: Int -> widgets.getViewFor(widget).findViewById<TextView>(id).text.toString() }
        // The widget is drawn off the main thread: wait for the whole picture.
        val shows = { listOf(R.id.name1, R.id.preview1, R.id.badge1, R.id.name2, R.id.widget_total).map(text) }
        // Expected: Bert first with his text and 1 unread, Carl second without a message, 1
        // ungelesen in total, and the third row hidden because there are only two chats.
        waitUntil {
            shows() == listOf("Bert", "Hallo Anna", "1", "Carl", "1 ungelesen") &&
                widgets.getViewFor(widget).findViewById<View>(R.id.row3).visibility == View.GONE
        }

        carl.say(withCarl.id, "Kino?")
        // Carl's message moves his chat to the top, as rows are sorted by last message time; the
        // total of 2 sums both chats' unread counts.
        waitUntil { shows() == listOf("Carl", "Kino?", "1", "Bert", "2 ungelesen") }
    }
}
