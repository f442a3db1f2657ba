package de.obsavel.savechat.start

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.provider.FirebaseInitProvider
import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.testing.ComposeScreen
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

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
