package de.obsavel.savechat.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.MaintenanceInfo
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.StandInServerRule
import de.obsavel.savechat.ui.theme.SaveChatTheme
import de.obsavel.savechat.ui.theme.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Welcome, register and log in as a person does them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val server = StandInServerRule()
    private var done = ""

    /** The welcome screen and where its buttons lead, as the app's navigation joins them. */
    private fun showWelcome() = ComposeScreen.show {
        SaveChatTheme(ThemeMode.DARK) {
            var screen by remember { mutableStateOf("welcome") }
            when (screen) {
                "welcome" -> WelcomeScreen(onLogin = { screen = "login" }, onRegister = { screen = "register" })
                "register" -> RegisterScreen(onBack = { screen = "welcome" }, onLogin = { screen = "login" }, onRegistered = { done = "registered" })
                "login" -> LoginScreen(onBack = { screen = "welcome" }, onRegister = { screen = "register" }, onLoggedIn = { done = "logged in" })
            }
        }
    }

    private fun loggedInAs() = runBlocking { ServiceLocator.auth.refreshAccount() }.let { ServiceLocator.auth.currentUser.value?.username }

    @Test
    fun registerThroughTheScreens() {
        server.store.tx { maintenance = MaintenanceInfo(enabled = true, message = "Heute ab 22 Uhr Wartung.") }
        showWelcome()
        ComposeScreen.click("Account erstellen")
        ComposeScreen.waitFor("Heute ab 22 Uhr Wartung.")
        ComposeScreen.type("Benutzername", "Anna.B")
        ComposeScreen.type("Anzeigename", "Anna")
        ComposeScreen.type("E-Mail", "anna@example.org")
        ComposeScreen.type("Passwort", "geheim123")
        ComposeScreen.type("Passwort wiederholen", "geheim123")
        ComposeScreen.click("Account erstellen")
        ComposeScreen.node("Bitte bestätige die Nutzungsbedingungen und die Datenschutzerklärung.")

        ComposeScreen.click(TERMS)
        ComposeScreen.click("Account erstellen")
        ComposeScreen.waitUntil { done == "registered" }
        assertEquals("annab", loggedInAs())
    }

    @Test
    fun logInShowsTheServersErrorForAWrongPassword() {
        server.peer("bert")
        showWelcome()
        ComposeScreen.click("Anmelden")
        ComposeScreen.type("E-Mail", "bert@example.org")
        ComposeScreen.type("Passwort", "falsch123")
        ComposeScreen.click("Anmelden")
        ComposeScreen.waitFor("E-Mail oder Passwort ist falsch.")

        ComposeScreen.type("Passwort", "geheim123")
        ComposeScreen.click("Anmelden")
        ComposeScreen.waitUntil { done == "logged in" }
        assertEquals("bert", loggedInAs())
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        server.peer("carla")
        showWelcome()
        ComposeScreen.click("Anmelden")
        ComposeScreen.type("E-Mail", "carla@example.org")
        ComposeScreen.waitFor("Passwort vergessen?")
        ComposeScreen.click("Passwort vergessen?")
        ComposeScreen.click("Code senden")
        ComposeScreen.waitFor("Passwort setzen")
        ComposeScreen.type("Code", server.store.tx { mail.getValue("carla@example.org") })
        ComposeScreen.type("Neues Passwort", "neu-geheim9")
        ComposeScreen.type("Wiederholen", "neu-geheim9")
        ComposeScreen.click("Passwort setzen")
        ComposeScreen.waitUntil { done == "logged in" }
        assertEquals("carla", loggedInAs())
    }

    private companion object {
        const val TERMS = "Ich habe die Nutzungsbedingungen und die Datenschutzerklärung gelesen und bin mindestens 16 Jahre alt."
    }
}
