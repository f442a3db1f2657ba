/*
 * Shows a friend's profile with Compose, built from the StateFlows of a ContactViewModel that is
 * created per user id, and sends taps back to that model or to the navigation callbacks. While the
 * profile is still null, only the cover, the banners and a spinner appear. Once it loads, the page
 * adds name, presence, birthday, badges and favourite song. If the viewed id equals the signed-in
 * user, the page becomes a preview and stops before the message, call, statistics and safety
 * sections. Local remembered flags drive the block and report dialogs. The screenshot switch
 * writes to the chats repository directly instead of going through the model.
 */
package de.obsavel.savechat.ui.contact

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.components.BadgeShowcase
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.FavoriteSongCard
import de.obsavel.savechat.ui.components.NoticeBanner
import de.obsavel.savechat.ui.components.ProfileCover
import de.obsavel.savechat.ui.components.ProfileStatTiles
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.SurfaceCard
import de.obsavel.savechat.ui.components.VerifiedMark
import de.obsavel.savechat.ui.components.birthdayToday
import de.obsavel.savechat.ui.components.dndRed
import de.obsavel.savechat.ui.components.formatBirthday
import de.obsavel.savechat.ui.misc.formatLastSeen
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Kontaktprofil - zeigt einen Kontakt mit breitem Banner samt Profilbild, darunter
 * Name, Username, Verifiziert-Haken, Status, Lieblingslied, Badges sowie die Beziehungs-Statistik. Von
 * hier aus gibt es Nachricht, Anrufe, Sperren und Melden.
 */
/** Die auswählbaren Meldegründe. */
private val ReportReasons = listOf(
    "Belästigung",
    "Spam oder Werbung",
    "Betrugsversuch",
    "Unangemessene Inhalte",
    "Sonstiges",
)

/**
 * onOpenChat receives a String from the model, and the screen itself never builds it.
 * onOpenOverview receives the conversation id together with the display name shown on this page.
 */
@Composable
fun ContactScreen(
    friendUserId: String,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenOverview: (conversationId: String, title: String) -> Unit,
) {
    val userId = friendUserId
    // The key includes the user id, so each contact opened under the same ViewModelStoreOwner gets
    // its own model. Without it, the factory would only run the first time, and later contacts
    // would reuse the first contact's model and its user id.
    val model = viewModel<ContactViewModel>(key = "contact-$userId", factory = ContactViewModel.factory(userId))
    // One theme colour set is read once and shared by every section below, including the dialogs
    // built before the layout.
    val colors = SaveChatTheme.colors
    val profile by model.profile.collectAsState()
    val error by model.error.collectAsState()
    val blocked by model.blocked.collectAsState()
    val busy by model.busy.collectAsState()
    val notice by model.notice.collectAsState()
    // Die eigene Seite zeigt dieselbe Profilansicht, die Kontakte sehen.
    val currentUser by ServiceLocator.auth.currentUser.collectAsState()
    // While no user is signed in, currentUser is null, so the comparison is false and the page
    // renders as a normal contact view.
    val isSelf = currentUser?.id == userId

    // These dialog flags and the report fields are held with remember only. They survive
    // recomposition but reset if the composition is recreated.
    var showBlockDialog by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }
    // The report reason starts at the first entry of ReportReasons. It is never reset after a
    // report, so reopening the dialog keeps the last choice.
    var reportReason by remember { androidx.compose.runtime.mutableStateOf(ReportReasons.first()) }
    var reportDetail by remember { mutableStateOf("") }

    // The title, labels, text and destructive styling all flip on the current blocked value, so
    // one dialog serves both blocking and unblocking.
    if (showBlockDialog) {
        SaveChatDialog(
            title = if (blocked) "Blockierung aufheben?" else "Kontakt blockieren?",
            onDismiss = { showBlockDialog = false },
            confirmLabel = if (blocked) "Aufheben" else "Blockieren",
            onConfirm = {
                showBlockDialog = false
                model.toggleBlocked()
            },
            icon = painterResource(R.drawable.ic_block),
            text = if (blocked) {
                "Ihr könnt euch danach wieder schreiben und anrufen."
            } else {
                "Ihr könnt euch danach weder schreiben noch anrufen. Die Gegenseite bekommt darüber " +
                    "keine Mitteilung."
            },
            loading = busy,
            destructive = !blocked,
            dismissLabel = "Abbrechen",
        )
    }
    // Confirming does not close this dialog directly. Closing it and clearing the detail text
    // happen only in the callback handed to report, so the dialog stays open, with busy as its
    // loading state, until the model calls back.
    if (showReportDialog) {
        SaveChatDialog(
            title = "Kontakt melden",
            onDismiss = { showReportDialog = false },
            confirmLabel = "Melden",
            onConfirm = {
                model.report(reportReason, reportDetail) {
                    showReportDialog = false
                    reportDetail = ""
                }
            },
            icon = painterResource(R.drawable.ic_report),
            text = "Die Meldung landet bei der Verwaltung deines Servers.",
            loading = busy,
            destructive = true,
            dismissLabel = "Abbrechen",
        ) {
            // Tapping the whole row or the radio button itself both write the same reportReason.
            // Exactly one entry shows as selected because the selection is a plain equality check
            // against that single value.
            ReportReasons.forEach { reason ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { reportReason = reason }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = reportReason == reason, onClick = { reportReason = reason })
                    Spacer(Modifier.width(6.dp))
                    Text(reason, color = colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The detail text is multi-line and optional. An empty string is passed to report
            // unchanged when nothing is typed.
            SaveChatTextField(
                value = reportDetail,
                onValueChange = { reportDetail = it },
                label = "Was ist passiert? (freiwillig)",
                singleLine = false,
            )
        }
    }

    // The effect is keyed on the notice value, so a new notice cancels the pending delay and gets
    // a full 2500 ms. Once clearNotice makes it null, the effect reruns and does nothing. An equal
    // notice emitted again does not restart the timer.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(2500)
            model.clearNotice()
        }
    }

    // The navigation-bar inset is applied before verticalScroll, so the scrolling content never
    // ends up behind the system bar.
    ScreenBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            // ProfileCover is drawn even before loading, with a null user and an empty name, so
            // the back button and title work during loading.
            ProfileCover(
                user = profile?.user,
                name = profile?.user?.displayName.orEmpty(),
                topBar = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painterResource(R.drawable.ic_back),
                            "Zurück",
                            Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                    Text(
                        if (isSelf) "So sehen dich andere" else "Kontakt",
                        style = MaterialTheme.typography.titleLarge,
                        color = Color.White,
                    )
                },
            )

            // The error banner sits above the loading check, so a failed load can still report its
            // error beside the spinner.
            ErrorBanner(error, Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            // This hint only appears on the user's own page, where the title also changes to the
            // preview wording.
            if (isSelf) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.accent.copy(alpha = 0.12f))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painterResource(R.drawable.ic_eye),
                        null,
                        Modifier.size(20.dp),
                        tint = colors.accent,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Vorschau: So sieht dein Profil für deine Freunde aus – mit Bild, Status, Geburtstag und Badges.",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textPrimary,
                    )
                }
            }
            NoticeBanner(notice, Modifier.padding(horizontal = 20.dp, vertical = 4.dp))

            // Copied into a local val because the delegated profile property cannot be smart-cast.
            // Every use of loadedProfile below is non-null.
            val loadedProfile = profile
            // While the profile is null, the spinner is the last item. The labelled return ends
            // the Column content for this composition, and the rest appears on the recomposition
            // that follows the flow's first non-null value.
            if (loadedProfile == null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = colors.accent)
                }
                return@Column
            }
            val user = loadedProfile.user

            // --- Name, Username, Verifiziert ---
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The verified mark is placed right after the centred name, so the whole row stays
                // centred as one unit.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        user.displayName,
                        style = MaterialTheme.typography.headlineSmall,
                        color = colors.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                    VerifiedMark(user.verified, 22)
                }
                Text("@${user.username}", style = MaterialTheme.typography.bodyMedium, color = colors.textSecondary)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot colour checks do-not-disturb before online, so a user with both
                    // flags set gets the red dot, not the online colour.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    user.dnd -> dndRed
                                    user.online -> colors.online
                                    else -> colors.textSecondary
                                },
                            ),
                    )
                    Spacer(Modifier.width(6.dp))
                    // The order matters here: both flags give "online · Nicht stören",
                    // do-not-disturb alone beats everything else, and lastSeen is only formatted
                    // for an offline user without do-not-disturb whose timestamp is above zero.
                    // Zero or less falls back to "offline".
                    Text(
                        when {
                            user.dnd && user.online -> "online · Nicht stören"
                            user.dnd -> "Nicht stören"
                            user.online -> "online"
                            user.lastSeen > 0 -> formatLastSeen(user.lastSeen)
                            else -> "offline"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                }
                // The birthday row is left out entirely when no birthday is set. When
                // birthdayToday is true, the greeting is put in front of the formatted date.
                user.birthday?.let { day ->
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painterResource(R.drawable.ic_cake),
                            null,
                            Modifier.size(15.dp),
                            tint = Color(0xFFE5578A),
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            (if (birthdayToday(day)) "Hat heute Geburtstag! · " else "") +
                                formatBirthday(day),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary,
                        )
                    }
                }
            }
            // Badges appear for anyone who has some. An empty list shows a redeem hint only on the
            // user's own page. For a contact without badges, the section and its title are
            // omitted.
            if (loadedProfile.badges.isNotEmpty()) {
                SectionTitle("Badges")
                BadgeShowcase(loadedProfile.badges, Modifier.padding(horizontal = 20.dp))
            } else if (isSelf) {
                SectionTitle("Badges")
                SurfaceCard(Modifier.padding(horizontal = 20.dp)) {
                    Text(
                        "Noch keine Badges. Codes löst du unter Einstellungen → Konto → Badges ein.",
                        Modifier.padding(16.dp),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The song card only appears when a favourite song is set, and it adds its own 14 dp
            // top gap.
            user.favoriteSong?.let {
                FavoriteSongCard(it, modifier = Modifier.padding(horizontal = 20.dp).padding(top = 14.dp))
            }

            Spacer(Modifier.height(22.dp))
            // Auf dem eigenen Profil entfallen Nachricht und Anrufe.
            if (!isSelf) {
                // Only the message button takes weight 1f, so it fills whatever width the two
                // fixed-height outlined call buttons leave.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The model receives the navigation callback and decides when to call it and
                    // with which id.
                    Button(
                        onClick = { model.openChat(onOpenChat) },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_chat),
                            null,
                            Modifier.size(18.dp),
                            tint = Color.White,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Nachricht")
                    }
                    // false is passed for the button labelled as a plain call, and true for the
                    // one labelled as a video call.
                    OutlinedButton(
                        onClick = { model.call(false) },
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Icon(painterResource(R.drawable.ic_phone), "Anrufen", Modifier.size(20.dp)) }
                    OutlinedButton(
                        onClick = { model.call(true) },
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Icon(painterResource(R.drawable.ic_video), "Videoanruf", Modifier.size(22.dp)) }
                }
            }

            // The own page ends here with 40 dp of bottom space. Statistics, details, overview and
            // safety actions only exist for other users.
            if (isSelf) {
                Spacer(Modifier.height(40.dp))
                return@Column
            }
            Spacer(Modifier.height(16.dp))

            // --- Beziehung als Zahlenreihe ---
            // Tage seit Beginn der Freundschaft; ohne bekanntes Datum wird ein Strich gezeigt.
            val days = if (loadedProfile.friendsSince > 0) {
                ((System.currentTimeMillis() - loadedProfile.friendsSince) / 86_400_000L).coerceAtLeast(0)
            } else {
                -1L
            }
            // days is whole days since friendsSince. Example: a timestamp 259,200,000 ms ago gives
            // 3, shown as "3 Tage", and exactly one day gives "1 Tag". coerceAtLeast(0) turns a
            // friendsSince later than the device clock into "0 Tage". The -1 for an unknown date
            // becomes the dash.
            ProfileStatTiles(
                stats = listOf(
                    Triple(
                        R.drawable.ic_event,
                        if (days >= 0) if (days == 1L) "1 Tag" else "${days} Tage" else "–",
                        "befreundet",
                    ),
                    Triple(R.drawable.ic_chat, loadedProfile.messageCount.toString(), "Nachrichten"),
                    Triple(R.drawable.ic_photo, loadedProfile.sharedMedia.toString(), "Medien"),
                ),
                modifier = Modifier.padding(horizontal = 20.dp),
            )

            // The details card repeats the counts from the tiles and adds the username and the
            // formatted friendship date.
            SectionTitle("Details")
            SurfaceCard(Modifier.padding(horizontal = 20.dp)) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    InfoRow(label = "Benutzername", value = "@${user.username}")
                    // A friendsSince of zero or less counts as unknown here, the same test used
                    // for the day count above.
                    InfoRow(
                        label = "Befreundet seit",
                        value = if (loadedProfile.friendsSince > 0) formatListTime(loadedProfile.friendsSince) else "unbekannt",
                    )
                    InfoRow(label = "Nachrichten", value = loadedProfile.messageCount.toString())
                    InfoRow(label = "Geteilte Medien", value = loadedProfile.sharedMedia.toString())
                }
            }

            // Einstieg in die Medien-/Datei-/Link-Übersicht des Chats.
            val conversationId = loadedProfile.conversationId
            // The overview entry only appears when the profile has a conversation. The local val
            // lets the click lambda capture a non-null id.
            if (conversationId != null) {
                SurfaceCard(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenOverview(conversationId, user.displayName) }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_photo),
                            null,
                            Modifier.size(22.dp),
                            tint = colors.accent,
                        )
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Medien, Dateien & Links",
                                style = MaterialTheme.typography.titleMedium,
                                color = colors.textPrimary,
                            )
                            Text(
                                "Alles, was ihr euch geschickt habt",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.textSecondary,
                            )
                        }
                        Text("›", style = MaterialTheme.typography.titleLarge, color = colors.textSecondary)
                    }
                }
            }

            // --- Sicherheit ---
            SectionTitle("Sicherheit")
            // Bildschirmfoto-Sperre des gemeinsamen Chats, gilt für beide Teilnehmer.
            if (conversationId != null) {
                // Every conversation in the repository is observed just to find this chat. If it
                // is not in the list, the switch shows as off.
                val conversations by ServiceLocator.chats.conversations.collectAsState()
                val thisChat = conversations.firstOrNull { it.id == conversationId }
                val scope = rememberCoroutineScope()
                SurfaceCard(Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Bildschirmfotos sperren",
                                style = MaterialTheme.typography.titleMedium,
                                color = colors.textPrimary,
                            )
                            Text(
                                "Gilt für euch beide – der Chat lässt sich dann nicht mehr abfotografieren",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.textSecondary,
                            )
                        }
                        // The switch has no local state. It only moves after the repository emits
                        // a conversation with the new flag. The update runs in a scope tied to
                        // this composition, so it is cancelled if the screen leaves first.
                        Switch(
                            checked = thisChat?.screenshotsBlocked == true,
                            onCheckedChange = { wanted ->
                                scope.launch { ServiceLocator.chats.updateScreenshotsBlocked(conversationId, wanted) }
                            },
                            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent),
                        )
                    }
                }
            }
            // While busy, both action rows ignore taps, so a second block or report cannot start
            // during a running request. Their look does not change.
            SurfaceCard(Modifier.padding(horizontal = 20.dp)) {
                Column {
                    // The row only opens the confirmation dialog, and toggleBlocked runs from the
                    // dialog's confirm button, never from here.
                    ActionRow(
                        icon = painterResource(R.drawable.ic_block),
                        title = if (blocked) "Blockierung aufheben" else "Kontakt blockieren",
                        subtitle = if (blocked) "Ihr könnt euch wieder schreiben und anrufen." else "Keine Nachrichten und Anrufe mehr – in beide Richtungen.",
                        destructive = !blocked,
                        enabled = !busy,
                        onClick = { showBlockDialog = true },
                    )
                    ActionRow(
                        icon = painterResource(R.drawable.ic_report),
                        title = "Melden",
                        subtitle = "Geht an die Verwaltung deines Servers.",
                        destructive = true,
                        enabled = !busy,
                        onClick = { showReportDialog = true },
                    )
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Draws a tappable row with an icon, a title and a subtitle. destructive gives the icon and title
 * the theme's error colour, while the subtitle always stays secondary. enabled only switches the
 * click handling off and does not change the colours.
 */
@Composable
private fun ActionRow(icon: Painter, title: String, subtitle: String, destructive: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = SaveChatTheme.colors
    val tint = if (destructive) MaterialTheme.colorScheme.error else colors.textPrimary
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(21.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = tint, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The 20 dp start padding lines the heading up with the 20 dp side padding of the cards below it,
 * and the 24 dp top padding sets the gap between sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        color = SaveChatTheme.colors.textSecondary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 20.dp, top = 24.dp, bottom = 8.dp),
    )
}

/**
 * The label takes weight 1f, which pushes the value to the right edge of the card. A long value
 * takes its full width first, and the label gets whatever remains.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    val colors = SaveChatTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
    }
}
