/*
 * Tests the user's own profile screen. Each test signs in as anna, shows ProfileScreen and acts on
 * it through ComposeScreen. Results are read back from anna's user record on the server through
 * account(). Picking a picture is simulated by answering the activity result the screen started
 * with a real PNG file. onBack and the backup-picker callback only record tags in opened.
 */
package de.obsavel.savechat.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.server.BadgeRec
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The own profile (ProfileScreen, ProfileViewModel, AuthRepository) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class ProfileScreenTest {
    @get:Rule val server = StandInServerRule()
    private lateinit var me: User
    private val opened = mutableListOf<String>()

    @Before
    fun signIn() {
        me = server.signIn("anna")
    }

    /**
     * anna's user record as the server has stored it, read fresh on each call.
     */
    private fun account() = server.store.tx { accounts.getValue(me.id).user }

    /**
     * The backup option on the screen calls onPickAvatar, so it is recorded as "backup".
     */
    private fun show() = ComposeScreen.show { ProfileScreen(onBack = { opened += "back" }, onPickAvatar = { opened += "backup" }) }

    /** Answers the photo picker the screen opened with a small PNG. */
    private fun pick(activity: Activity) {
        val photo = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "bild.png")
        // A real 64×48 PNG written with ImageIO, so the screen has an image it can decode and
        // crop.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo)
        // The screen must already have started the picker, or there is no request to answer.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        ComposeScreen.idle()
    }

    @Test
    fun nameStatusAndLastSeenAreSavedAndBadgesShown() {
        server.store.tx {
            badges += BadgeRec("early", "Frühstarter")
            // The badge is defined and given to anna before the screen loads, so its name shows
            // straight away.
            accounts.getValue(me.id).badges["early"] = 1L
        }
        show()
        ComposeScreen.waitFor("@anna")
        ComposeScreen.waitFor("Frühstarter")

        // " A " has three characters, but the error asks for at least two, so surrounding spaces
        // don't count.
        ComposeScreen.type("Anzeigename", " A ")
        ComposeScreen.click("Speichern")
        ComposeScreen.waitFor("Der Anzeigename braucht mindestens 2 Zeichen.")
        ComposeScreen.type("Anzeigename", "Anna Berg")
        ComposeScreen.type("Status", "Im Urlaub")
        ComposeScreen.click("Speichern")
        ComposeScreen.waitFor("Profil gespeichert.")
        assertEquals("Anna Berg" to "Im Urlaub", account().let { it.displayName to it.status })

        // The last-seen switch is the only toggleable node, so it is found by that property and
        // its click action is called directly.
        val lastSeen = ComposeScreen.nodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        lastSeen.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
        ComposeScreen.waitUntil { !account().showLastSeen }
        ComposeScreen.click("Zurück")
        assertEquals(listOf("back"), opened)
    }

    @Test
    fun theAvatarIsCroppedAndUploadedOrPickedFromTheBackup() {
        // Backup is turned on first so the screen offers the option to pick from the backup.
        runBlocking { ServiceLocator.prefs.setBackupEnabled(true) }
        val activity = show()
        ComposeScreen.waitFor("@anna")
        ComposeScreen.click("Aus dem Backup wählen")
        assertEquals(listOf("backup"), opened)

        ComposeScreen.click("Profilbild vom Gerät wählen")
        pick(activity)
        // Picking leads to a crop step. The upload only happens after "Übernehmen".
        ComposeScreen.waitFor("Übernehmen")
        ComposeScreen.click("Übernehmen")
        ComposeScreen.waitFor("Profilbild aktualisiert.")
        assertNotNull(account().avatarUrl)
    }

    @Test
    fun theCoverIsUploadedAndRemoved() {
        val activity = show()
        ComposeScreen.waitFor("Titelbild wählen")
        ComposeScreen.click("Titelbild wählen")
        pick(activity)
        ComposeScreen.waitFor("Titelbild aktualisiert.")
        assertNotNull(account().coverUrl)

        ComposeScreen.click("Entfernen")
        ComposeScreen.waitFor("Titelbild wählen")
        assertNull(account().coverUrl)
        // removeCover goes on to reload the account on the main thread; let it end with the test.
        ComposeScreen.waitUntil { ServiceLocator.auth.currentUser.value?.coverUrl == null }
        repeat(20) { ComposeScreen.idle(1); Thread.sleep(20) }
    }

    @Test
    fun moodBirthdayAndFavouriteSong() {
        show()
        ComposeScreen.waitFor("Gerade-Status setzen")
        ComposeScreen.click("Gerade-Status setzen")
        ComposeScreen.click("🎧 Höre Musik")
        // The preset fills in both emoji and text. Only the default duration is used.
        ComposeScreen.click("Setzen")
        ComposeScreen.waitFor("Status gesetzt.")
        assertEquals("🎧" to "Höre Musik", account().let { it.moodEmoji to it.moodText })
        // The dialog's default duration is 4 hours.
        assertTrue(account().moodUntil - System.currentTimeMillis() in 3 * 3600_000L..4 * 3600_000L)

        ComposeScreen.click("Geburtstag")
        // The profile screen has its own "Speichern" button, so the last one belongs to the
        // birthday dialog. Saving it unchanged stores "01-01".
        ComposeScreen.clickLast("Speichern")
        ComposeScreen.waitFor("1. Januar · Freunde bekommen am Tag eine Erinnerung")
        assertEquals("01-01", account().birthday)

        ComposeScreen.click("Lieblingssong hinzufügen")
        ComposeScreen.type("Spotify-Songlink", "https://example.org/lied")
        ComposeScreen.click("Vorschau laden")
        // A link that is not a Spotify track link is refused before anything is saved.
        ComposeScreen.waitFor("Das ist kein Spotify-Link zu einem Titel.")
        ComposeScreen.type("Spotify-Songlink", "https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC")
        ComposeScreen.click("Vorschau laden")
        ComposeScreen.waitFor("4uLU6hMCjMI75M1A2tKUQC")
        ComposeScreen.clickLast("Speichern")
        // After saving, the entry's label changes from adding to editing.
        ComposeScreen.waitFor("Lieblingssong bearbeiten")
        assertEquals("4uLU6hMCjMI75M1A2tKUQC", account().favoriteSong?.trackId)
    }
}
