/*
 * Builds the app's navigation graph, starting at a splash destination that checks the stored
 * session and then replaces itself with either home or welcome. Three hand-offs held in
 * ServiceLocator (a pending chat, shared content and a group invite) are collected as Compose
 * state. Together with the current route, they drive effects that navigate only once the user is
 * past the sign-in screens. A separate effect collects session-end events. Each destination reads
 * its path arguments as strings, with missing ones becoming an empty string, and wires screen
 * callbacks to push, pop or replace entries on the one shared back stack.
 */
package de.obsavel.savechat.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.repository.SessionState
import de.obsavel.savechat.ui.auth.LoginScreen
import de.obsavel.savechat.ui.auth.RegisterScreen
import de.obsavel.savechat.ui.auth.WelcomeScreen
import de.obsavel.savechat.ui.backup.GalleryMode
import de.obsavel.savechat.ui.backup.GalleryScreen
import de.obsavel.savechat.ui.chat.ChatScreen
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.contact.ContactScreen
import de.obsavel.savechat.ui.contact.MediaOverviewScreen
import de.obsavel.savechat.ui.groups.CreateGroupScreen
import de.obsavel.savechat.ui.groups.GroupInfoScreen
import de.obsavel.savechat.ui.groups.JoinGroupScreen
import de.obsavel.savechat.ui.media.ImageViewerScreen
import de.obsavel.savechat.ui.profile.ProfileScreen
import de.obsavel.savechat.ui.search.MessageSearchScreen
import de.obsavel.savechat.ui.share.ShareScreen
import de.obsavel.savechat.ui.starred.StarredScreen

/**
 * Die komplette App-Navigation. Start beim Splash, der die Sitzung wiederherstellt
 * und dann entweder zur Haupt-Navigation (Home) oder zur Begrüßung weiterleitet.
 */
@Composable
fun SaveChatNavHost(navController: NavHostController = rememberNavController()) {
    // Observed as state, so setting the value anywhere recomposes this host and restarts the
    // effect keyed on it below.
    val pendingChat by ServiceLocator.pendingChat.collectAsState()
    // This is the route pattern of the top entry (for a chat,
    // "chat/{conversationId}?m={messageId}"), not the filled-in path. It is null until the graph
    // has an entry, which the effects below treat as not ready yet.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

    // Ablauf der Sitzung: zurück zur Begrüßung
    LaunchedEffect(navController) {
        // Keyed on the controller, so collection starts once per controller and keeps running
        // while the host is composed; what each event does is up to LogoutCollector.
        ServiceLocator.sessionEnded.collect(LogoutCollector(navController))
    }

    // Vorgemerkter Chat: dorthin springen – aber nicht auf den Anmeldeseiten.
    // Format "cid" oder "cid|msgId"; mit Message-ID springt der Chat punktgenau.
    LaunchedEffect(pendingChat, currentRoute) {
        val pin = pendingChat ?: return@LaunchedEffect
        val onAuthScreen = currentRoute == "splash" ||
            currentRoute == "welcome" || currentRoute == "login" ||
            currentRoute == "register"
        // Returning without clearing keeps the pin. Because the effect is also keyed on
        // currentRoute, it runs again when the user reaches home and navigates then.
        if (onAuthScreen || currentRoute == null) return@LaunchedEffect
        // Cleared before navigating, so the recomposition this causes sees null and does not push
        // the same chat a second time.
        ServiceLocator.pendingChat.value = null
        // Example: "c42|m7" gives cid "c42" and msgId "m7", while "c42" gives msgId null. Any text
        // after a second '|' is dropped.
        val (cid, msgId) = pin.split('|').let { it[0] to it.getOrNull(1) }
        // launchSingleTop stops a second copy from stacking when the chat destination is already
        // the top entry.
        navController.navigate(Routes.chat(cid, msgId)) { launchSingleTop = true }
    }

    // Vorgemerkter geteilter Inhalt: zur Chat-Auswahl springen (gleiche Guards).
    // Die Übergabe wird erst im Share-Screen geleert.
    val pendingShare by ServiceLocator.pendingShare.collectAsState()
    LaunchedEffect(pendingShare, currentRoute) {
        // Unlike the chat and invite hand-offs, the share value is not cleared here. It stays set
        // until the share destination clears it, so this effect reruns on every route change while
        // it is pending.
        if (pendingShare == null) return@LaunchedEffect
        if (currentRoute == "splash" || currentRoute == null) return@LaunchedEffect
        val onAuthScreen = currentRoute == "welcome" ||
            currentRoute == "login" || currentRoute == "register"
        if (onAuthScreen) return@LaunchedEffect
        // This check keeps those reruns from pushing share again while it is already on top.
        if (currentRoute != "share") {
            navController.navigate("share") { launchSingleTop = true }
        }
    }

    // Vorgemerkte Gruppeneinladung: zum Beitritts-Screen springen (gleiche Guards).
    val pendingInvite by ServiceLocator.pendingInvite.collectAsState()
    LaunchedEffect(pendingInvite, currentRoute) {
        val token = pendingInvite ?: return@LaunchedEffect
        val onAuthScreen = currentRoute == "splash" ||
            currentRoute == "welcome" || currentRoute == "login" ||
            currentRoute == "register"
        if (onAuthScreen || currentRoute == null) return@LaunchedEffect
        // Cleared before navigating, for the same reason as the pending chat.
        ServiceLocator.pendingInvite.value = null
        navController.navigate(Routes.join(token)) { launchSingleTop = true }
    }

    // Both splash callbacks pop splash inclusively, so no later Back press can return to the
    // session check.
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            SplashScreen(
                onLoggedIn = {
                    navController.navigate("home") {
                        // Example stack: [splash] becomes [home], so Back from home cannot reach
                        // splash.
                        popUpTo("splash") { inclusive = true }
                    }
                },
                onLoggedOut = {
                    navController.navigate("welcome") {
                        popUpTo("splash") { inclusive = true }
                    }
                }
            )
        }

        composable("welcome") {
            WelcomeScreen(
                onLogin = { navController.navigate("login") },
                onRegister = { navController.navigate("register") }
            )
        }

        composable("login") {
            LoginScreen(
                onBack = { navController.popBackStack() },
                onRegister = { navController.navigate("register") },
                onLoggedIn = {
                    navController.navigate("home") {
                        // Pops welcome and everything above it, such as login and register, so the
                        // sign-in screens are gone once the user is logged in.
                        popUpTo("welcome") { inclusive = true }
                    }
                }
            )
        }

        composable("register") {
            RegisterScreen(
                onBack = { navController.popBackStack() },
                onLogin = { navController.navigate("login") },
                onRegistered = {
                    navController.navigate("home") {
                        // Same replacement as after login. A register reached from login is
                        // removed along with it.
                        popUpTo("welcome") { inclusive = true }
                    }
                }
            )
        }

        composable("home") {
            // On logout, popping home inclusively leaves welcome as the only entry, because splash
            // was already removed when home was first reached.
            HomeScreen(
                onOpenChat = { navController.navigate(Routes.chat(it)) },
                onOpenProfile = { navController.navigate("profile") },
                onOpenGallery = { navController.navigate(Routes.gallery(GalleryMode.BROWSE.name)) },
                onOpenContact = { navController.navigate(Routes.contact(it)) },
                onOpenStarred = { navController.navigate("starred") },
                onOpenSearch = { navController.navigate("search") },
                onNewGroup = { navController.navigate("newgroup") },
                onLoggedOut = {
                    navController.navigate("welcome") { popUpTo("home") { inclusive = true } }
                }
            )
        }

        composable("newgroup") {
            CreateGroupScreen(
                onBack = { navController.popBackStack() },
                onCreated = { id ->
                    // Nahtlos in die frische Gruppe: Chat ersetzt die Erstellen-Seite
                    navController.navigate(Routes.chat(id)) {
                        // Back from the new chat returns to whatever lay under newgroup, such as
                        // home.
                        popUpTo("newgroup") { inclusive = true }
                    }
                }
            )
        }

        // Chat-Auswahl für geteilte Inhalte. Ohne Übergabe verlässt der Screen sich selbst.
        composable("share") { entry ->
            val shared = pendingShare
            // pendingShare is read from the enclosing composition, so clearing it elsewhere
            // recomposes this entry into the empty branch.
            if (shared == null) {
                // This pops once per time this entry is composed without content, for example
                // after pendingShare was cleared elsewhere, and only while it is the top entry: once
                // onSent has put the chat in its place, it is still composed for the exit animation.
                LaunchedEffect(Unit) { if (navController.currentBackStackEntry == entry) popBackStackOnce(navController) }
            } else {
                // Both callbacks clear the hand-off before navigating. Otherwise the share effect
                // above would push this destination again on the next route change.
                ShareScreen(
                    content = shared,
                    onBack = {
                        ServiceLocator.pendingShare.value = null
                        navController.popBackStack()
                    },
                    onSent = { convId ->
                        ServiceLocator.pendingShare.value = null
                        navController.navigate(Routes.chat(convId)) {
                            // Example stack: [home, share] becomes [home, chat], so Back from the
                            // chat skips the picker.
                            popUpTo("share") { inclusive = true }
                        }
                    }
                )
            }
        }

        // Gruppenbeitritt per Einladungs-Token; danach ersetzt der Chat den Beitritts-Screen.
        composable("join/{token}") { entry ->
            val token = entry.arguments?.getString("token").orEmpty()
            // A missing token arrives as an empty string and is still handed to the screen.
            JoinGroupScreen(
                token = token,
                onBack = { navController.popBackStack() },
                onOpenGroup = { convId ->
                    navController.navigate(Routes.chat(convId)) {
                        // popUpTo takes the route pattern, so it matches the join entry whatever
                        // token it was opened with.
                        popUpTo("join/{token}") { inclusive = true }
                    }
                }
            )
        }

        // Gruppen-Info
        composable("group/{conversationId}") { entry ->
            val convId = entry.arguments?.getString("conversationId").orEmpty()
            // onLeft pops every entry above home, such as the group's chat, while keeping home
            // itself.
            GroupInfoScreen(
                conversationId = convId,
                onBack = { navController.popBackStack() },
                onOpenContact = { navController.navigate(Routes.contact(it)) },
                onOpenOverview = { cid, title -> navController.navigate(Routes.overview(cid, title)) },
                onLeft = {
                    // Gruppe verlassen → zurück bis Home
                    navController.popBackStack("home", inclusive = false, saveState = false)
                }
            )
        }

        composable("starred") {
            StarredScreen(
                onBack = { navController.popBackStack() },
                onOpenChat = { cid, mid -> navController.navigate(Routes.chat(cid, mid)) }
            )
        }

        // Nachrichtensuche über alle Chats
        composable("search") {
            MessageSearchScreen(
                onBack = { navController.popBackStack() },
                onOpenChat = { cid, mid -> navController.navigate(Routes.chat(cid, mid)) }
            )
        }

        // The viewer opened from here reuses the conversation ID read from this entry, so both
        // screens refer to the same conversation.
        composable("overview/{conversationId}/{title}") { entry ->
            val convId = entry.arguments?.getString("conversationId").orEmpty()
            val title = entry.arguments?.getString("title").orEmpty()
            MediaOverviewScreen(
                conversationId = convId,
                title = title,
                onBack = { navController.popBackStack() },
                onOpenMedia = { messageId ->
                    navController.navigate(Routes.viewer(convId, messageId))
                }
            )
        }

        // Both arguments are required path segments; a missing one is passed on as an empty
        // string.
        composable("viewer/{conversationId}/{messageId}") { entry ->
            val convId = entry.arguments?.getString("conversationId").orEmpty()
            val messageId = entry.arguments?.getString("messageId").orEmpty()
            ImageViewerScreen(
                conversationId = convId,
                messageId = messageId,
                onBack = { navController.popBackStack() }
            )
        }

        composable("profile") {
            ProfileScreen(
                onBack = { navController.popBackStack() },
                onPickAvatar = { navController.navigate(Routes.gallery("PICK_AVATAR")) }
            )
        }

        composable("contact/{userId}") { entry ->
            val userId = entry.arguments?.getString("userId").orEmpty()
            // For onOpenChat, a non-inclusive popUpTo("home") clears everything above home before
            // pushing the chat, so Back from it lands on home.
            ContactScreen(
                friendUserId = userId,
                onBack = { navController.popBackStack() },
                onOpenChat = { convId ->
                    // Chat direkt über Home legen
                    navController.navigate(Routes.chat(convId)) { popUpTo("home") }
                },
                onOpenOverview = { convId, title ->
                    navController.navigate(Routes.overview(convId, title))
                }
            )
        }

        // valueOf throws for an empty or unknown name. runCatching catches that, so such a segment
        // falls back to BROWSE.
        composable("gallery/{mode}/{arg}") { entry ->
            val mode = runCatching {
                GalleryMode.valueOf(entry.arguments?.getString("mode").orEmpty())
            }.getOrDefault(GalleryMode.BROWSE)
            // Only the literal "none" maps to null. Any other text, including an empty string, is
            // passed on as the target conversation ID.
            val targetConversationId = entry.arguments?.getString("arg").orEmpty().takeIf { it != "none" }
            GalleryScreen(
                mode = mode,
                targetConversationId = targetConversationId,
                onBack = { navController.popBackStack() }
            )
        }

        // messageId is a query parameter, so paths with or without "?m=" both match this
        // destination.
        composable(
            route = "chat/{conversationId}?m={messageId}",
            arguments = listOf(
                // null, wenn die Route ohne Message-ID benutzt wird
                navArgument("messageId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            )
        ) { entry ->
            val convId = entry.arguments?.getString("conversationId").orEmpty()
            // Read without orEmpty, so null means there is no message to scroll to.
            val messageId = entry.arguments?.getString("messageId")
            ChatScreen(
                conversationId = convId,
                scrollToMessageId = messageId,
                onBack = { navController.popBackStack() },
                onOpenGallery = { navController.navigate(Routes.gallery("PICK_FOR_CHAT", convId)) },
                onOpenContact = { friendId -> navController.navigate(Routes.contact(friendId)) },
                onOpenViewer = { messageId -> navController.navigate(Routes.viewer(convId, messageId)) },
                onOpenGroupInfo = { cid -> navController.navigate(Routes.groupInfo(cid)) },
            )
        }
    }
}

/**
 * Prüft beim Start, ob eine gespeicherte Sitzung noch gültig ist, und leitet
 * entsprechend weiter.
 */
@Composable
private fun SplashScreen(onLoggedIn: () -> Unit, onLoggedOut: () -> Unit) {
    // Keyed on Unit, so the check runs once each time splash enters composition. Both outcomes
    // then remove splash from the stack.
    LaunchedEffect(Unit) {
        when (ServiceLocator.auth.restoreSession()) {
            // OFFLINE is handled like VALID: chats are started before home is shown.
            SessionState.VALID, SessionState.OFFLINE -> {
                ServiceLocator.chats.start()
                onLoggedIn()
            }
            // EXPIRED stops chats and clears friends before going to welcome. LOGGED_OUT goes
            // straight to welcome without touching either.
            SessionState.EXPIRED -> {
                // Abgelaufene Sitzung: Chats stoppen, Kontakte leeren
                ServiceLocator.chats.stop()
                ServiceLocator.friends.clear()
                onLoggedOut()
            }
            SessionState.LOGGED_OUT -> onLoggedOut()
        }
    }
    // Only the background is drawn while restoreSession runs.
    ScreenBackground {}
}
