/*
 * Shows the signed-in home: a bottom bar whose tabs come from the stored tab setting and the
 * backup flag, with the selected tab's screen below it. One saveable value, `selectedTab`, is the
 * shared state; bar clicks, the backup dialog, tour steps and tour finish all write to it. The
 * screen checks things in a fixed order: a mandatory password change replaces everything, then
 * unseen announcements and the one-time backup notice appear as dialogs. The guided tour waits
 * until both are handled. `tourSteps` builds the tour from the visible tabs, and `TabIcon` draws
 * each bar icon.
 */
package de.obsavel.savechat.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.backup.BackupScreen
import de.obsavel.savechat.ui.calendar.CalendarScreen
import de.obsavel.savechat.ui.calls.CallsScreen
import de.obsavel.savechat.ui.chats.ChatsScreen
import de.obsavel.savechat.ui.components.AppTour
import de.obsavel.savechat.ui.components.MaintenanceBar
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.TourStep
import de.obsavel.savechat.ui.components.TourTargets
import de.obsavel.savechat.ui.components.tourTarget
import de.obsavel.savechat.ui.friends.FriendsScreen
import de.obsavel.savechat.ui.settings.ChangePasswordDialog
import de.obsavel.savechat.ui.settings.SettingsScreen
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Main screen: bottom tab bar and the selected tab's content. */
@Composable
fun HomeScreen(
    onOpenChat: (String) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenGallery: () -> Unit,
    onOpenContact: (String) -> Unit,
    onOpenStarred: () -> Unit,
    onOpenSearch: () -> Unit,
    onNewGroup: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val colors = SaveChatTheme.colors
    // `rememberSaveable` keeps the chosen tab across configuration changes and saved-state
    // restore; a fresh entry starts on CHATS.
    val selectedTab = rememberSaveable { mutableStateOf(Tab.CHATS) }
    val chats by ServiceLocator.chats.conversations.collectAsState()
    // This badge total sums every conversation's unread count, for example 3 + 5 gives 8; an empty
    // list gives 0 and no badge.
    val unreadTotal = chats.sumOf { it.unreadCount }
    val friendRequests by ServiceLocator.friends.requests.collectAsState()
    // This starts as false until the stored flag arrives, so the first frame is built as if backup
    // were off.
    val backupEnabled by ServiceLocator.prefs.backupEnabled.collectAsState(initial = false)
    // This is null until the stored tab setting is read, and that null is passed to `Tab.resolve`.
    val homeTabs by ServiceLocator.prefs.homeTabs.collectAsState(initial = null)
    // The list is resolved again on every composition and drives the bar items, their count and
    // the tour steps.
    val tabs = Tab.resolve(homeTabs, backupEnabled)
    // Backup vom Admin abgeschaltet → Tab weg: zurück auf Chats. The stored setting decides, not
    // the initial false that shows before it is read when home is composed again.
    LaunchedEffect(backupEnabled) {
        // The effect runs again whenever `backupEnabled` changes. It only acts while the BACKUP
        // tab is selected, and a change to true does nothing here.
        if (!backupEnabled && selectedTab.value == Tab.BACKUP && !ServiceLocator.prefs.backupEnabled.first()) selectedTab.value = Tab.CHATS
    }

    // Stories/Ankündigungen bei jedem Einstieg ins Hauptmenü neu holen
    LaunchedEffect(Unit) {
        // These calls run in order once each time the home screen enters composition. Only the
        // friends refresh is wrapped, so its failure is swallowed without cancelling the effect.
        ServiceLocator.stories.refresh()
        ServiceLocator.announcements.refresh()
        // Freundesliste ebenfalls beim Einstieg frisch holen
        runCatching { ServiceLocator.friends.refresh() }
    }

    val me by ServiceLocator.auth.currentUser.collectAsState()

    // Pflicht-Passwortwechsel hat Vorrang vor allem anderen (Ankündigungen etc.).
    if (me?.mustChangePassword == true) {
        // A no-op `onDismiss` leaves the dialog open. The return skips composing everything below,
        // including the tabs, announcements, tour and the config refresh, until the flag is
        // cleared.
        ChangePasswordDialog(mandatory = true, onDismiss = {})
        return
    }

    val pendingAnnouncements by ServiceLocator.announcements.unseen.collectAsState()
    // Announcements appear one at a time; only the head of the unseen list gets a dialog.
    val announcement = pendingAnnouncements.firstOrNull()

    if (announcement != null) {
        // Ankündigung: beim Schließen oder Bestätigen als "gesehen" markieren
        SaveChatDialog(
            title = announcement.title,
            onDismiss = { ServiceLocator.announcements.markSeen(announcement.id) },
            confirmText = "OK",
            onConfirm = { ServiceLocator.announcements.markSeen(announcement.id) },
            icon = painterResource(R.drawable.ic_chat),
            message = announcement.text,
        )
    }

    // Backup wurde (ggf. nachträglich) freigeschaltet → neuer Tab, einmalig vorstellen
    val backupAnnounced by ServiceLocator.prefs.backupAnnounced.collectAsState(initial = true)
    // Coroutines launched here are tied to this composition and are cancelled when the home screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // `backupAnnounced` starts as true, so the notice cannot show before the stored flag is read.
    if (backupEnabled && !backupAnnounced) {
        // The trailing `Unit` makes the lambda's type `() -> Unit` instead of returning the
        // launched `Job`, so the same value fits every dialog callback.
        val markSeen = { scope.launch { markBackupAnnounced() }; Unit }
        // Confirming first switches to the BACKUP tab and then records the notice as seen;
        // "Später" and dismiss only record it.
        SaveChatDialog(
            title = "Backup freigeschaltet",
            onDismiss = markSeen,
            confirmText = "Zum Backup",
            onConfirm = { selectedTab.value = Tab.BACKUP; markSeen() },
            icon = painterResource(R.drawable.ic_backup),
            message = "Du kannst jetzt deine Fotos und Videos auf dem SentChat-Server sichern. " +
                "Du findest das Backup unten im neuen Tab.",
            dismissText = "Später",
            onDismissAction = markSeen,
        )
    }

    // Guided tour on the first start (per install). States:
    //   "loading" = value not loaded yet
    //   ""        = never set; decided below from the install info
    //   "pending" = this install hasn't seen the tour yet
    //   "done"    = finished/skipped, or set after an app update
    val appContext = LocalContext.current
    // The initial value "loading" is not empty, so the effect below cannot decide before the real
    // value has been read.
    val tourState by ServiceLocator.prefs.tourState.collectAsState(initial = "loading")
    LaunchedEffect(tourState) {
        // Frischer Install → Tour einplanen, nach einem App-Update gilt "done".
        if (tourState.isEmpty()) {
            // The two times are equal only if the app has never been updated. If the lookup
            // throws, the install counts as fresh and the tour is scheduled.
            val installFresh = runCatching {
                val pi = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                pi.firstInstallTime == pi.lastUpdateTime
            }.getOrDefault(true)
            // Writing the state makes `tourState` emit again; the effect reruns but finds a
            // non-empty value, so this runs once.
            ServiceLocator.prefs.setTourState(if (installFresh) "pending" else "done")
        }
    }
    val tourRestart by TourTargets.restart.collectAsState()
    // For example, with "pending" and one unseen announcement this is false. Once that
    // announcement is marked seen, the tour still waits if backup is on and its notice is unseen.
    // The restart flag starts the tour whatever the stored state is.
    val showTour = (tourRestart || tourState == "pending") &&
        pendingAnnouncements.isEmpty() &&
        (!backupEnabled || backupAnnounced)
    // The steps are rebuilt only when the visible tab list changes. Each step's `show` callback
    // selects the tab it explains.
    val tourSteps = remember(tabs) { tourSteps(tabs) { selectedTab.value = it } }

    // Wartungshinweis als Banner oben
    val maintenance by ServiceLocator.auth.maintenance.collectAsState()
    // The config refresh runs once per entry into composition and updates the maintenance banner's
    // source.
    LaunchedEffect(Unit) { ServiceLocator.auth.refreshConfig() }

    ScreenBackground {
        Scaffold(
            topBar = { MaintenanceBar(info = maintenance) },
            bottomBar = {
                NavigationBar(
                    containerColor = colors.surface,
                    tonalElevation = 0.dp,
                ) {
                    // Each item is registered as a tour target named from the enum, such as
                    // "tab_CHATS"; the step targets in `tourSteps` must match these names.
                    tabs.forEach { tab ->
                        val tourMod = Modifier.tourTarget("tab_${tab.name}")
                        val selected = selectedTab.value == tab
                        // Tab-Beschriftung einzeilig
                        val singleLineLabel = @Composable {
                            Text(tab.label, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                        }
                        // Only Chats (unread messages) and Contacts (pending friend requests) can
                        // carry a badge; every other tab gets 0 and no badge.
                        val unread = when (tab) {
                            Tab.CHATS -> unreadTotal
                            Tab.CONTACTS -> friendRequests.size
                            else -> 0
                        }
                        // With six tabs, for example, labels appear only on the selected item to
                        // save width; five or fewer always show labels.
                        val manyTabs = tabs.size > 5
                        val itemColors = NavigationBarItemDefaults.colors(
                            selectedIconColor = colors.accent,
                            selectedTextColor = colors.accent,
                            indicatorColor = colors.accent.copy(alpha = 0.12f),
                            unselectedIconColor = colors.textSecondary,
                            unselectedTextColor = colors.textSecondary,
                        )
                        NavigationBarItem(
                            selected = selected,
                            onClick = { selectedTab.value = tab },
                            icon = {
                                if (unread > 0) {
                                    BadgedBox(badge = {
                                        Badge(containerColor = colors.accent) {
                                            // The badge caps at "99+": 120 shows "99+", while 99
                                            // shows "99".
                                            Text(if (unread > 99) "99+" else unread.toString())
                                        }
                                    }) { TabIcon(tab) }
                                } else {
                                    TabIcon(tab)
                                }
                            },
                            label = singleLineLabel,
                            // Bei mehr als fünf Tabs Beschriftung nur am ausgewählten Tab
                            alwaysShowLabel = !manyTabs,
                            colors = itemColors,
                            modifier = tourMod,
                        )
                    }
                }
            },
            // Transparent so ScreenBackground shows through
            containerColor = Color.Transparent,
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding())
                    .consumeWindowInsets(padding)
                    .windowInsetsPadding(WindowInsets.statusBars),
            ) {
                // Content follows `selectedTab` directly, even if that tab is not in the current
                // bar list. For example, BACKUP stays shown until the effect above resets it.
                when (selectedTab.value) {
                    Tab.CHATS -> ChatsScreen(
                        onOpenChat = onOpenChat,
                        onOpenContacts = { selectedTab.value = Tab.CONTACTS },
                        onOpenContact = onOpenContact,
                        onOpenSearch = onOpenSearch,
                        onNewGroup = onNewGroup,
                    )
                    Tab.CONTACTS -> FriendsScreen(
                        onOpenChat = onOpenChat,
                        onOpenFriendProfile = onOpenContact,
                    )
                    Tab.CALLS -> CallsScreen(
                        onOpenFriendProfile = onOpenContact,
                    )
                    Tab.CALENDAR -> CalendarScreen(
                        onOpenChat = onOpenChat,
                    )
                    Tab.BACKUP -> BackupScreen(
                        onOpenGallery = onOpenGallery,
                    )
                    Tab.SETTINGS -> SettingsScreen(
                        onOpenProfile = onOpenProfile,
                        onOpenStarred = onOpenStarred,
                        onOpenLinkedDevices = { me?.id?.let(onOpenContact) },
                        onLoggedOut = onLoggedOut,
                    )
                }
            }
        }

        // The tour is composed after the Scaffold inside the same background, so it draws on top
        // of the bar and the content.
        if (showTour) {
            // Finishing from any step clears the restart flag, returns to Chats and stores the
            // tour as done in the screen's scope.
            AppTour(
                steps = tourSteps,
                onFinish = {
                    // Beenden (egal wo) → Chats-Tab und Tour als erledigt merken
                    TourTargets.restart.value = false
                    selectedTab.value = Tab.CHATS
                    scope.launch { markTourDone() }
                },
            )
        }
    }
}

/** Schritte der App-Tour; Tab-Schritte nur für sichtbare Tabs. */
private fun tourSteps(tabs: List<Tab>, show: (Tab) -> Unit): List<TourStep> = buildList {
    // Six steps are always added: welcome, chats, stories, new, settings and the closing tip.
    // Contacts, Calls and Calendar steps are added only when those tabs are visible, so the tour
    // has six to nine steps. Backup has no step.
    add(TourStep(
        title = "Willkommen bei SentChat",
        body = "In einer Minute zeigen wir dir das Wichtigste. Du kannst die Tour jederzeit " +
            "überspringen und später in den Einstellungen wiederholen.",
        icon = R.drawable.ic_chat,
        show = { show(Tab.CHATS) },
    ))
    add(TourStep(
        title = "Deine Chats",
        body = "Hier landen alle Unterhaltungen. Die Zahl unten zeigt, wie viele Nachrichten noch ungelesen sind.",
        target = "tab_CHATS",
        icon = R.drawable.ic_chat,
        show = { show(Tab.CHATS) },
    ))
    add(TourStep(
        title = "Stories und Freunde",
        body = "Oben siehst du deine Freunde. Ein farbiger Ring heißt: neue Story. " +
            "Tippe auf dein eigenes Bild, um selbst eine Story zu posten.",
        target = "chats_stories",
        icon = R.drawable.ic_camera,
        show = { show(Tab.CHATS) },
    ))
    add(TourStep(
        title = "Neu starten",
        body = "Über das Plus legst du eine Gruppe an oder fügst Freunde hinzu.",
        target = "chats_new",
        icon = R.drawable.ic_group_add,
        show = { show(Tab.CHATS) },
    ))
    // Conditional steps follow the order of these checks, not the order of the tabs in the bar.
    if (tabs.contains(Tab.CONTACTS)) {
        add(TourStep(
            title = "Kontakte",
            body = "Finde Freunde über ihren Benutzernamen und nimm Freundschaftsanfragen an.",
            target = "tab_CONTACTS",
            icon = R.drawable.ic_contacts,
            show = { show(Tab.CONTACTS) },
        ))
    }
    if (tabs.contains(Tab.CALLS)) {
        add(TourStep(
            title = "Anrufe",
            body = "Sprach- und Videoanrufe mit Verlauf. Anrufen kannst du auch direkt oben in jedem Chat.",
            target = "tab_CALLS",
            icon = R.drawable.ic_call,
            show = { show(Tab.CALLS) },
        ))
    }
    if (tabs.contains(Tab.CALENDAR)) {
        add(TourStep(
            title = "Kalender",
            body = "Termine und Treffen aus euren Chats auf einen Blick – mit Zu- und Absagen.",
            target = "tab_CALENDAR",
            icon = R.drawable.ic_event,
            show = { show(Tab.CALENDAR) },
        ))
    }
    add(TourStep(
        title = "Einstellungen",
        body = "Profilbild, Status, Design, Benachrichtigungen und die Anmeldung im Browser per QR-Code. " +
            "Hier kannst du auch die Leiste unten anpassen.",
        target = "tab_SETTINGS",
        icon = R.drawable.ic_brush,
        show = { show(Tab.SETTINGS) },
    ))
    add(TourStep(
        title = "Alles bereit!",
        body = "Noch ein Tipp: Halte eine Nachricht gedrückt, um zu antworten, zu reagieren, " +
            "weiterzuleiten oder sie zu markieren. Die Tour findest du unter Einstellungen › App-Tour.",
        icon = R.drawable.ic_check,
        show = { show(Tab.CHATS) },
    ))
}

@Composable
private fun TabIcon(tab: Tab) {
    // Every icon is 22 dp and has no content description, since the tab label names it.
    when (tab) {
        Tab.CHATS -> Icon(painterResource(R.drawable.ic_chat), null, Modifier.size(22.dp))
        Tab.CONTACTS -> Icon(painterResource(R.drawable.ic_contacts), null, Modifier.size(22.dp))
        Tab.CALLS -> Icon(Icons.Filled.Phone, null, Modifier.size(22.dp))
        Tab.CALENDAR -> Icon(painterResource(R.drawable.ic_event), null, Modifier.size(22.dp))
        Tab.BACKUP -> Icon(painterResource(R.drawable.ic_backup), null, Modifier.size(22.dp))
        Tab.SETTINGS -> Icon(Icons.Filled.Settings, null, Modifier.size(22.dp))
    }
}
