package de.obsavel.savechat.data.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.SaveChatApp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.AppVersion
import de.obsavel.savechat.server.publish
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.StandInServerRule
import java.io.File
import java.net.ServerSocket
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** The in-app update through ServiceLocator.updates against the stand-in server's published APK. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    @get:Rule val server = StandInServerRule()
    private val app = ApplicationProvider.getApplicationContext<SaveChatApp>()
    /**
     * A process-wide instance; tests observe it only through its state flow.
     */
    private val updates = ServiceLocator.updates

    /** The build's resource package: an APK of this app (version 36) with no code and no signature. */
    private val apk: ByteArray = Properties().apply {
        // The classpath properties file names the path of the build's resource APK under
        // "android_resource_apk"; its bytes become the published update.
        ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties").use { load(it) }
    }.getProperty("android_resource_apk").let { File(it).readBytes() }

    /** Publishes version 37, checks by hand and downloads it; returns the downloaded file. */
    private fun download(): File {
        // 37 is one above the app's own version 36, so the manual check treats it as newer.
        server.store.publish(AppVersion(37, "2.6.8", "Neu: Umfragen"), apk)
        updates.check(manual = true)
        // check runs asynchronously, so the test polls the state instead of reading it right away.
        waitUntil { updates.state.value is UpdateState.Available }
        updates.download((updates.state.value as UpdateState.Available).version)
        waitUntil { updates.state.value is UpdateState.ReadyToInstall }
        return (updates.state.value as UpdateState.ReadyToInstall).file
    }

    @Test
    fun aNewerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        val file = download()
        // The downloaded file must equal the published bytes.
        assertArrayEquals(apk, file.readBytes())

        // Robolectric's package parser reads no signatures: the signed APK is described as Android reads it.
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature("3082")))
        // Makes getPackageArchiveInfo for this path report the app's own package name, version 37
        // and the signature set above.
        shadowOf(app.packageManager).setPackageArchiveInfo(file.absolutePath, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 37
            signingInfo = signing
        })
        updates.install(file)
        // install hands the file over as a content URI from the app's FileProvider, with a read
        // grant so the installer can open it.
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("${app.packageName}.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // In this environment the app may not install packages, and openInstallPermission sends
        // the user to that per-app setting.
        assertFalse(updates.canInstall())
        updates.openInstallPermission()
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:${app.packageName}", permission.dataString)
    }

    @Test
    fun anUnreadableApkIsRefusedAndACheckWithoutServerFails() {
        // Android's parser reads no package from an APK without signature.
        updates.install(download())
        // A failed install leaves the state as Failed with a user-facing message, and no activity
        // is started.
        val refused = (updates.state.value as UpdateState.Failed).message
        assertTrue(refused, refused.startsWith("Die Datei ist keine gueltige APK."))
        assertNull(shadowOf(app).nextStartedActivity)

        // ServerSocket(0) binds a free port and use closes it again, so nothing answers on that
        // port afterwards.
        val closedPort = ServerSocket(0).use { it.localPort }
        runBlocking { ServiceLocator.prefs.setServerUrl("http://127.0.0.1:$closedPort") }
        updates.check(manual = true)
        // An unreachable server ends in Failed with exactly this message.
        waitUntil { updates.state.value == UpdateState.Failed("Server nicht erreichbar.") }
    }
}
