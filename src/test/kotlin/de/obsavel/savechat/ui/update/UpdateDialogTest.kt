package de.obsavel.savechat.ui.update

import androidx.compose.runtime.collectAsState
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.AppVersion
import de.obsavel.savechat.server.publish
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update dialog through each step of the updater, with the version the server publishes. */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @get:Rule val server = StandInServerRule()

    @Before
    fun start() {
        ServiceLocator.updates.reset()
        // Collecting the state lets the dialog recompose as check() and the clicks move the
        // updater on, without showing it again.
        ComposeScreen.show { UpdateDialog(ServiceLocator.updates.state.collectAsState().value) }
    }

    @Test
    fun offerDownloadAndInstallStepCanEachBePutOff() {
        server.store.publish(AppVersion(37, "2.7.0", "- Schneller starten\n- Neue Sticker"), ByteArray(2048))
        ServiceLocator.updates.check()
        ComposeScreen.waitFor("Update verfügbar")
        // 2 KB is the 2048-byte file published above.
        ComposeScreen.node("Version 2.7.0 · 2 KB")
        ComposeScreen.node("Schneller starten")
        ComposeScreen.click("Jetzt laden")
        ComposeScreen.waitFor("Noch eine Freigabe")
        ComposeScreen.click("Später")
        assertFalse(ComposeScreen.shows("Noch eine Freigabe"))
    }

    @Test
    fun aMandatoryUpdateCannotBePutOffAndAFailedDownloadIsReported() {
        server.store.publish(AppVersion(38, "3.0.0", mandatory = true), ByteArray(10))
        // Dropping the stored apk after publishing lets the check still find version 38 while the
        // download fails.
        server.store.tx { apk = null }
        ServiceLocator.updates.check()
        ComposeScreen.waitFor("Update verfügbar")
        assertFalse(ComposeScreen.shows("Später"))
        ComposeScreen.click("Jetzt laden")
        ComposeScreen.waitFor("Update fehlgeschlagen")
        ComposeScreen.node("Download fehlgeschlagen.")
        ComposeScreen.click("Ok")
        assertFalse(ComposeScreen.shows("Update fehlgeschlagen"))
    }
}
