/*
 * Pops the top back-stack entry from a suspending context.
 */
package de.obsavel.savechat.ui.navigation

import androidx.navigation.NavHostController

internal suspend fun popBackStackOnce(navController: NavHostController) {
    navController.popBackStack()
}
