package de.obsavel.savechat.start

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.provider.FirebaseInitProvider
import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts the app as Android does: Firebase through the manifest's provider, then MainActivity with [intent]. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "de.obsavel.savechat.firebaseinitprovider")
    return ComposeScreen.start(MainActivity::class.java, intent)
}

/** Marks the first-run tour as seen (a new account gets it), so home shows without it. */
fun tourSeen() = runBlocking { ServiceLocator.prefs.setTourState("done") }

/** The labels of the home screen's bottom tabs, left to right. */
fun homeTabs(): List<String> = ComposeScreen.nodes()
    .filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }
    .map { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { t -> t.text } }

/**
 * Saves the password dialog and checks that this phone stays signed in with the new session of [userId]. The
 * main thread waits once the server has taken [password], so the socket's frames come before the app
 * handles the answer, as on a phone whose main thread is busy.
 */
fun saveNewPasswordAndStaySignedIn(server: StandInServerRule, userId: String, password: String) {
    ComposeScreen.node("Speichern", SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
    ComposeScreen.waitUntil { server.store.tx { accounts.getValue(userId).password } == password }
    Thread.sleep(1000)
    ComposeScreen.waitUntil { !ComposeScreen.shows("Neues Passwort wiederholen") }
    val token = runBlocking { ServiceLocator.prefs.currentToken() }
    ComposeScreen.waitUntil { server.store.hub.conns.any { it.token == token } }
    assertEquals(userId, server.store.tx { sessions[token]?.userId })
    assertNotEquals("Dieses Gerät wurde abgemeldet.", ShadowToast.getTextOfLatestToast())
    assertTrue(ComposeScreen.shows("Einstellungen"))
}
