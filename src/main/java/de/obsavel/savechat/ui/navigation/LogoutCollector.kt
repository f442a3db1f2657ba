/*
 * Handles each logout signal from a flow, but only when no token remains. It clears the entire
 * back stack down to the welcome screen, then opens login on top and shows a long German toast
 * saying the device was signed out.
 */
package de.obsavel.savechat.ui.navigation

import android.widget.Toast
import androidx.navigation.NavHostController
import de.obsavel.savechat.core.ServiceLocator
import kotlinx.coroutines.flow.FlowCollector

internal class LogoutCollector(private val navController: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Nur reagieren, wenn wirklich keine Anmeldung mehr vorliegt.
        if (ServiceLocator.prefs.currentToken() != null) return
        navController.navigate(Routes.WELCOME) {
            // Popping inclusively to the graph id empties the stack, so back from login returns to
            // welcome.
            popUpTo(navController.graph.id) { inclusive = true }
            launchSingleTop = true
        }
        navController.navigate(Routes.LOGIN) { launchSingleTop = true }
        Toast.makeText(
            ServiceLocator.appContext,
            "Dieses Gerät wurde abgemeldet.",
            Toast.LENGTH_LONG
        ).show()
    }
}
