package de.obsavel.savechat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.server.StandInServer
import de.obsavel.savechat.testing.ComposeScreen
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the stand-in server on 127.0.0.1, points the app's server setting at it,
 * creates SaveChatApp and MainActivity from the manifest, lets them settle, prints the texts on the
 * screen and writes a picture of it to target/start.png. Robolectric is the phone; this is the host's
 * part, outside the default test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer().start()
        runBlocking { ServiceLocator.prefs.setServerUrl(server.url) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(System.getProperty("start.frames", "150").toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        println("Server: ${server.url}")
        println("On screen:")
        ComposeScreen.texts().forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
        server.stop()
    }
}
