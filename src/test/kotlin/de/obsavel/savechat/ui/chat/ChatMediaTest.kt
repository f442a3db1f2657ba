package de.obsavel.savechat.ui.chat

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import coil.Coil
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.server.post
import de.obsavel.savechat.server.storeMedia
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.testing.offMain
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

/** Photos, videos and files in the open chat: picking, the send sheet, the photo editor, view-once, download. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatMediaTest {
    /** The video decoder: notes each frame the app asks for (in µs) and answers as Robolectric does. */
    @Implements(MediaMetadataRetriever::class)
    class FrameGrabber : ShadowMediaMetadataRetriever() {
        /**
         * Each requested timestamp is appended after the shadow's own answer, so the test can
         * later check which frame times the app asked for.
         */
        @Implementation
        public override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = super.getFrameAtTime(timeUs, option).also { asked += timeUs }

        /**
         * Kept in the companion so the test can read what the shadow instance recorded. A
         * copy-on-write list allows appends from another thread while the test thread reads it.
         */
        companion object { val asked = java.util.concurrent.CopyOnWriteArrayList<Long>() }
    }

    @get:Rule val server = StandInServerRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var me: User
    private lateinit var bert: Peer
    private lateinit var chat: Conversation

    @Before
    fun setUp() {
        me = server.signIn("anna")
        bert = server.peer("bert")
        chat = runBlocking { bert.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id)) }
        // FileProvider keeps its paths per JVM; Robolectric gives each test a new cache directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /** Shows the chat once the server has the app's socket: messages sent elsewhere reach it that way. */
    private fun showLive(content: @androidx.compose.runtime.Composable () -> Unit = { ChatScreen(conversationId = chat.id, onBack = {}) }): ComponentActivity {
        // The screen is shown first and the method then waits until the server sees Anna online,
        // so messages posted afterwards are pushed to it.
        val activity = ComposeScreen.show(content)
        ComposeScreen.waitUntil { server.store.tx { hub.isOnline(me.id) } }
        return activity
    }

    private fun show() = ComposeScreen.show { ChatScreen(conversationId = chat.id, onBack = {}) }

    /**
     * Reads the messages from the server's own store in stored order, not from the app.
     */
    private fun stored() = server.store.tx { convs[chat.id]!!.messages.map { it.m } }

    /** A picture of [w]×[h] in the cache, handed out by the app's FileProvider as a picker hands out content URIs. */
    private fun picture(name: String, w: Int = 40, h: Int = 20): Uri {
        // Files go under cache/picked, and the directory is created on first use. Each image is an
        // all-black PNG of the given size, default 40×20.
        val file = File(context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file)
        // The authority is the package name plus ".fileprovider", so the URI resolves through the
        // app's own provider.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Answers the picker the screen started last with [uris], as the system picker would. */
    private fun pick(activity: Activity, vararg uris: Uri) {
        // Takes the most recent activity started for a result. The test fails at once if no picker
        // was opened.
        val started = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker was started")
        val result = Intent().apply {
            // The first URI makes the ClipData, and the rest are added as further items. Callers
            // therefore pass at least one URI, since uris[0] would throw otherwise.
            clipData = ClipData.newRawUri(null, uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
        }
        // The result is delivered against the exact intent that was started, so it reaches the
        // launcher that is waiting for it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        ComposeScreen.idle()
    }

    @Test
    fun picksPhotosShowsThemAndSendsWithTheChosenOptions() {
        val screen = showLive()
        ComposeScreen.click("Anhängen")
        ComposeScreen.click("Fotos & Videos")
        // Three pictures are picked. The sheet counts them, and "Diese entfernen" removes the one
        // on show, here a.png, as the sent names below confirm.
        pick(screen, picture("a.png"), picture("b.png"), picture("c.png"))
        ComposeScreen.waitFor("3 ausgewählt")
        ComposeScreen.click("Diese entfernen")
        ComposeScreen.waitFor("2 ausgewählt")

        // Before view-once is chosen, no veil text appears.
        assertFalse(ComposeScreen.shows("Einmal ansehen"))
        ComposeScreen.click("Einmal ansehen: Aus")
        ComposeScreen.click("1x")
        assertTrue(ComposeScreen.shows("Einmal ansehen: 1x"))
        // The spoiler veil lies over the preview.
        assertTrue(ComposeScreen.shows("Einmal ansehen"))
        ComposeScreen.click("Ablauf: Aus")
        ComposeScreen.click("1 Tag")
        ComposeScreen.type("Bildunterschrift …", "Urlaub")
        ComposeScreen.click("Senden")

        // Each remaining picture becomes its own message. The caption goes only on the first, and
        // both messages share the chosen view-once and expiry options.
        ComposeScreen.waitUntil { stored().size == 2 }
        val (first, second) = stored()
        assertEquals(listOf("image", "image"), listOf(first.kind, second.kind))
        assertEquals(listOf("b.png", "c.png"), listOf(first.mediaName, second.mediaName))
        assertEquals(listOf("Urlaub", ""), listOf(first.text, second.text))
        assertTrue(first.viewOnce && second.viewOnce)
        // 86,400,000 ms is 24 h, matching the "1 Tag" expiry picked above.
        assertTrue(first.expiresAt - first.sentAt == 86_400_000L)
        assertFalse(ComposeScreen.shows("2 ausgewählt"))
        // Anna's own view-once photo shows as not yet opened.
        ComposeScreen.waitFor("Einmal ansehen · noch nicht geöffnet")
    }

    /** A finger's drag across the topmost window (the editor's canvas), in fractions of its size. */
    private fun drag(fromX: Float, toX: Float, fromY: Float = 0.5f, toY: Float = fromY) {
        // The most recently added window is taken, which is the editor when it is open.
        val window = WindowManagerGlobal.getInstance().windowViews.last()
        // Walks the view tree level by level. Each level is the children of the previous one's
        // ViewGroups, and generation stops at the first empty level. The first Compose root found
        // receives the touches.
        val view = generateSequence(listOf(window)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }.ifEmpty { null } }
            .flatten().first { it is ViewRootForTest }
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, f: Float) {
            // The fraction f moves the point linearly from start to end. On a 1000 px wide view, a
            // drag from 0.3 to 0.7 at f = 0.5 gives x = 1000 × (0.3 + 0.4 × 0.5) = 500.
            val x = w * (fromX + (toX - fromX) * f)
            val y = h * (fromY + (toY - fromY) * f)
            // downTime stays at the gesture's start for every event, while eventTime is the
            // current clock. This is one finger on a touchscreen with full pressure.
            val e = MotionEvent.obtain(
                start, SystemClock.uptimeMillis(), action, 1,
                arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }),
                arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f }),
                0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0,
            )
            view.dispatchTouchEvent(e)
            // The gesture handler resumes through the main looper, a few turns per event.
            ComposeScreen.idle(3)
        }
        // Ten events in all: a down at 0, eight moves at 1/8 through 8/8, and an up at the end
        // point.
        send(MotionEvent.ACTION_DOWN, 0f)
        (1..8).forEach { send(MotionEvent.ACTION_MOVE, it / 8f) }
        send(MotionEvent.ACTION_UP, 1f)
    }

    @Test
    fun thePhotoEditorDrawsUndoesRotatesCropsAndTheEditedCopyGoesOut() {
        val screen = show()
        ComposeScreen.click("Anhängen")
        ComposeScreen.click("Fotos & Videos")
        pick(screen, picture("foto.png", 400, 200))
        ComposeScreen.click("Bearbeiten")
        ComposeScreen.waitFor("Drehen")
        // Extra looper turns let the editor finish laying out its canvas before the drags measure
        // it.
        ComposeScreen.idle(10)

        ComposeScreen.click("Malen")
        drag(0.3f, 0.7f)
        ComposeScreen.click("Rückgängig")
        // Undo removed the only stroke, so the undo button is gone. A second stroke brings it
        // back.
        assertFalse(ComposeScreen.shows("Rückgängig"))
        drag(0.3f, 0.7f)
        assertTrue(ComposeScreen.shows("Rückgängig"))

        ComposeScreen.click("Drehen")
        ComposeScreen.click("Zuschneiden")
        // Pulls the crop edge from 90 % to 50 % of the width while moving from 65 % to 50 % of the
        // height.
        drag(0.9f, 0.5f, 0.65f, 0.5f)
        ComposeScreen.waitFor("Zuschnitt weg")
        ComposeScreen.click("Fertig")
        ComposeScreen.waitUntil { !ComposeScreen.shows("Drehen") }

        ComposeScreen.waitFor("1 ausgewählt")
        ComposeScreen.click("Senden")
        ComposeScreen.waitUntil { stored().size == 1 }
        val sent = stored().single()
        // The edited copy is sent as a JPEG under a "bild_" name instead of the picked foto.png.
        assertTrue(sent.mediaName!!.startsWith("bild_") && sent.mediaMime == "image/jpeg")
        // Turned to 200×400, then cut to about its upper left quarter.
        val image = ImageIO.read(server.store.tx { media[sent.mediaId]!!.bytes }.inputStream())
        // Rotating 400×200 gives 200×400, and about a quarter of that is 100×200. The ranges leave
        // room for where the crop handle stops.
        assertTrue("${image.width}x${image.height}", image.width in 60..140 && image.height in 120..280)
    }

    /** Bert's [kind] message carrying [name], stored as if his phone had sent it. */
    private fun fromBert(kind: String, name: String, mime: String, caption: String = "", viewOnce: Boolean = false): Message = server.store.tx {
        // The 3000 filler bytes match the mediaSize written into the message below.
        val media = storeMedia(bert.user.id, name, mime, ByteArray(3000) { 7 })
        // The posted text message is copied into the given media kind, pointing at the stored
        // media.
        post(convs[chat.id]!!, bert.user.id, caption) {
            it.copy(kind = kind, mediaId = media.id, mediaName = name, mediaMime = mime, mediaSize = 3000, viewOnce = viewOnce)
        }.m
    }

    @Test
    fun aViewOncePhotoOpensOnceInASecureViewer() {
        val secret = fromBert("image", "geheim.jpg", "image/jpeg", caption = "Nur für dich", viewOnce = true)
        showLive()
        ComposeScreen.waitFor("Einmal ansehen · tippen zum Öffnen")
        ComposeScreen.click("Einmal ansehen · tippen zum Öffnen")
        ComposeScreen.waitFor("Nur für dich")
        // Opening records Anna in the server's openedBy set for that message.
        assertTrue(server.store.tx { me.id in convs[chat.id]!!.messages.single { it.m.id == secret.id }.openedBy })
        // The viewer is a dialog whose window carries FLAG_SECURE.
        assertTrue(ShadowDialog.getLatestDialog().window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        ComposeScreen.clickLast("Zurück")
        // Once closed, the bubble reads "Geöffnet" and the caption is no longer shown.
        ComposeScreen.waitFor("Geöffnet")
        assertFalse(ComposeScreen.shows("Nur für dich"))
    }

    @Test
    fun filesDownloadAndOpenAndPhotosOpenTheViewer() {
        fromBert("file", "plan.pdf", "application/pdf")
        val photo = fromBert("image", "see.jpg", "image/jpeg")
        var viewed: String? = null
        showLive { ChatScreen(conversationId = chat.id, onBack = {}, onOpenViewer = { viewed = it }) }
        ComposeScreen.waitFor("plan.pdf")

        ComposeScreen.click("Herunterladen")
        // The download tap enqueues exactly one DownloadManager request and confirms it with a
        // toast.
        assertEquals(1, shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals("Wird in „Downloads/SentChat“ gespeichert …", ShadowToast.getTextOfLatestToast())

        ComposeScreen.click("plan.pdf")
        // Tapping the file name starts ACTION_VIEW on the file's server media URL, typed with its
        // MIME type.
        val open = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", open.action to open.type)
        assertTrue(open.dataString!!.startsWith(server.url + "/api/media/"))

        ComposeScreen.click("Foto")
        // The photo bubble does not start an activity. It hands its message id to onOpenViewer.
        assertEquals(photo.id, viewed)
    }

    @Test
    fun theBackupButtonOpensTheGalleryAndItsPickArrivesInTheChat() {
        var galleryOpened = false
        showLive { ChatScreen(conversationId = chat.id, onBack = {}, onOpenGallery = { galleryOpened = true }) }
        // The chat's history has loaded (empty), so what comes next arrives live.
        ComposeScreen.waitUntil { ServiceLocator.chats.messages.value.containsKey(chat.id) }
        ComposeScreen.click("Aus dem Backup senden")
        assertTrue(galleryOpened)

        // What the gallery in its pick mode does with the chosen photo.
        runBlocking {
            val api = ServiceLocator.api
            // The order is: set a backup password, unlock, upload, then send the uploaded item to
            // the chat by the key the upload returned.
            api.setBackupPassword("tresor123", null)
            api.unlockBackup("tresor123")
            val bytes = ByteArray(1200) { 3 }
            val item = api.uploadBackup("Kamera", "strand.jpg", "image/jpeg", bytes.size.toLong(), 0L) { bytes.inputStream() }
            api.sendBackupToChat(chat.id, item.key)
        }
        // The server stores the backup item as an image message under its uploaded name, and the
        // app then shows it as "Foto".
        assertEquals("strand.jpg" to "image", stored().single().let { it.mediaName to it.kind })
        ComposeScreen.waitFor("Foto")
    }

    @Test
    @Config(shadows = [FrameGrabber::class])
    fun aPickedVideoShowsItsFrameInTheSheetAndGoesOutAsVideo() {
        val screen = showLive()
        // Only the .mp4 name matters here. The 5000 bytes are filler, and frames come from the
        // FrameGrabber shadow.
        val file = File(context.cacheDir, "picked/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000) { 1 }) }
        ComposeScreen.click("Anhängen")
        ComposeScreen.click("Fotos & Videos")
        pick(screen, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
        ComposeScreen.waitFor("1 ausgewählt")
        // The sheet shows a frame half a second in; a video offers no photo editor.
        ComposeScreen.waitUntil { 500_000L in FrameGrabber.asked }
        assertFalse(ComposeScreen.shows("Bearbeiten"))
        ComposeScreen.click("Senden")

        ComposeScreen.waitUntil { stored().size == 1 }
        val sent = stored().single()
        assertEquals(listOf("video", "clip.mp4", "video/mp4"), listOf(sent.kind, sent.mediaName, sent.mediaMime))
        // The video bubble's text begins with the file name followed by two spaces.
        ComposeScreen.waitUntil { ComposeScreen.texts().any { it.startsWith("clip.mp4  ") } }
        assertTrue(ComposeScreen.shows("Abspielen"))
    }

    @Test
    fun theChosenChatBackgroundIsLoadedBehindTheChat() {
        // Where the settings keep the picked picture: a copy in the app's files, its path in AppPreferences.
        val wallpaper = File(context.filesDir, "chat_background_1.jpg")
        // A 30×60 JPEG at the place the settings would have copied it to.
        ImageIO.write(BufferedImage(30, 60, BufferedImage.TYPE_INT_RGB), "jpg", wallpaper)
        offMain { ServiceLocator.prefs.setChatBackground(wallpaper.absolutePath) }
        try {
            val screen = show()
            // A Coil memory-cache key containing the file's path shows that the background image
            // was actually loaded.
            ComposeScreen.waitUntil { Coil.imageLoader(screen).memoryCache!!.keys.any { wallpaper.path in it.key } }
        } finally {
            // Runs even if the wait fails, so the stored background does not carry into other
            // tests.
            offMain { ServiceLocator.prefs.setChatBackground(null) }
        }
    }
}
