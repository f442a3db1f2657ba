/*
 * Tests a chat's media overview and the image viewer using content anna sent through the app's API
 * client. In setup, anna and bert become friends, the chat is opened through the chats repository,
 * and anna sends one captioned image, one PDF and one message with a link, so each overview tab
 * holds one entry. sent looks up the first stored message of a given kind on the server, giving
 * the ids the screens should use. Robolectric shadows record download requests, toasts,
 * content-resolver inserts and started activities, so downloading, saving and sharing can be
 * checked directly.
 */
package de.obsavel.savechat.ui.contact

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.media.ImageViewerScreen
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A chat's media, files and links (MediaOverviewScreen) and the image viewer (ImageViewerScreen),
 * with what the app's user sent through ApiClient to the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MediaOverviewScreenTest {
    @get:Rule val server = StandInServerRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * An 8×8 RGB PNG is encoded once per test. Both the gallery copy and the shared copy are
     * compared byte for byte against it.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    private lateinit var chat: Conversation
    private val opened = mutableListOf<String>()

    @Before
    fun chatWithMedia() {
        val me = server.signIn("anna")
        val bert = server.peer("bert")
        server.store.tx { makeFriends(me.id, bert.user.id) }
        chat = runBlocking { ServiceLocator.chats.openWith(bert.user.id) }
        // The image is first written to the cache because sendPickedChatMedia takes a Uri. Its
        // name, foto.png, is what the overview lists and what the gallery entry is named.
        val photo = File(context.cacheDir, "foto.png").apply { writeBytes(png) }
        runBlocking {
            ServiceLocator.api.sendPickedChatMedia(context, chat.id, Uri.fromFile(photo), caption = "Am See")
            // The 3 passed here equals the byte length of "PDF", and the lambda supplies that
            // content as a stream.
            ServiceLocator.api.sendChatMedia(chat.id, "bericht.pdf", "application/pdf", 3) { "PDF".byteInputStream() }
            // The link points to a page on the test server itself.
            ServiceLocator.api.sendMessage(chat.id, "Lies das: ${server.url}/legal/impressum", null)
        }
    }

    /**
     * first throws if no message of that kind was stored.
     */
    private fun sent(kind: String): Message = server.store.tx { convs.getValue(chat.id).messages.map { it.m }.first { it.kind == kind } }

    @Test
    fun overviewOpensImagesDownloadsFilesAndOpensLinks() {
        val activity = ComposeScreen.show {
            MediaOverviewScreen(chat.id, "Bert", onBack = { opened += "back" }, onOpenMedia = { opened += it })
        }
        ComposeScreen.waitFor("Medien (1)")
        // Tapping the image passes its message id to onOpenMedia.
        ComposeScreen.click("foto.png")
        assertEquals(listOf(sent("image").id), opened)

        ComposeScreen.click("Dateien (1)")
        ComposeScreen.click("bericht.pdf")
        // Downloading the file queues exactly one DownloadManager request and shows a toast naming
        // the target folder.
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("Wird in „Downloads/SentChat“ gespeichert …", ShadowToast.getTextOfLatestToast())

        ComposeScreen.click("Links (1)")
        // The preview card shows the linked page's title, which the stand-in server fetched.
        ComposeScreen.waitFor("Impressum")
        ComposeScreen.click("Lies das: ${server.url}/legal/impressum")
        // Tapping the link starts an activity with the link's URL as its data.
        assertEquals(Uri.parse("${server.url}/legal/impressum"), shadowOf(activity).nextStartedActivity.data)
        ComposeScreen.click("Zurück")
        assertEquals("back", opened.last())
    }

    @Test
    fun viewerShowsTheImageAndSavesAndSharesIt() {
        val image = sent("image")
        val activity = ComposeScreen.show { ImageViewerScreen(chat.id, image.id, onBack = { opened += "back" }) }
        ComposeScreen.waitFor("Am See")

        // The phone's MediaStore keeps the file of the entry the app creates (id 1); here the test does.
        val gallery = shadowOf(context.contentResolver)
        val file = ByteArrayOutputStream()
        // Writes to that content URI go into file, so the bytes the app saves can be compared with
        // the original PNG.
        gallery.registerOutputStream(Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), file)
        ComposeScreen.click("Speichern")
        ComposeScreen.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("In der Galerie gespeichert.", ShadowToast.getTextOfLatestToast())
        // The single insert into the gallery carries foto.png as its display name.
        assertEquals("foto.png", gallery.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(png, file.toByteArray())

        ComposeScreen.click("Teilen")
        // The started intent wraps the actual send intent in EXTRA_INTENT, and the send intent
        // carries the file's Uri in EXTRA_STREAM.
        ComposeScreen.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("image/png", send.type)
        // The FileProvider hands out the downloaded copy in the cache.
        assertEquals("content://${context.packageName}.fileprovider/cache/shared/foto.png", stream.toString())
        // The shared copy's bytes must equal the original PNG.
        assertArrayEquals(png, File(context.cacheDir, "shared/foto.png").readBytes())

        ComposeScreen.click("Zurück")
        assertEquals(listOf("back"), opened)
    }
}
