/*
 * Shows the user's invitation section in the settings: the invite data is loaded once, a progress
 * bar or error line stands in until it arrives, and then the link and code, the auto-friend
 * switch, badge progress and the list of invited users follow. Sharing goes through shareInvite,
 * which can also fetch the invite data itself when none is passed. Renewing the link and toggling
 * auto-friend run on the composable's coroutine scope and write their results back into the same
 * invites state through callbacks. Each call to myInvites, renewInvites and setInviteAutoFriend is
 * wrapped in runCatching, so a failure becomes a toast or the error line instead of an exception.
 */
package de.obsavel.savechat.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.MyInvites
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.SurfaceCard
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds the text that gets shared, with the link and the code inserted exactly as they arrive in
 * MyInvites.
 */
private fun inviteText(invites: MyInvites) =
    "Komm zu SentChat! Hier bekommst du die App: ${invites.link}\n" +
        "Oder gib bei der Registrierung den Einladungscode ${invites.code} ein."

/**
 * The coroutine shows a Toast and starts an activity, so it is launched on the main dispatcher of
 * the app-wide scope from ServiceLocator.
 */
fun shareInvite(
    context: Context,
    invites: MyInvites? = null,
) {
    // Ohne übergebene Einladung wird sie hier nachgeladen; schlägt das fehl, erscheint eine Meldung.
    ServiceLocator.appScope.launch(Dispatchers.Main) {
        // When invites are passed in, no request is made; otherwise an exception from myInvites is
        // turned into null by getOrNull.
        val loadedInvites =
            invites ?: runCatching { ServiceLocator.api.myInvites() }.getOrNull()
        if (loadedInvites == null) {
            Toast.makeText(context, "Einladungslink gerade nicht verfügbar", Toast.LENGTH_SHORT)
                .show()
            return@launch
        }
        // A plain-text ACTION_SEND intent lets any app that accepts shared text receive the
        // message, and the chooser lets the user pick one.
        val send =
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, inviteText(loadedInvites))
        // The NEW_TASK flag is needed when context is not an Activity. An exception from
        // startActivity, for example when no app can handle the intent, is caught here and dropped
        // without a message.
        runCatching {
            context.startActivity(
                Intent.createChooser(send, "Freunde einladen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

@Composable
fun InviteSettings(sectionTitle: @Composable (String) -> Unit) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    // invites stays null until the first load succeeds; after that, the auto-friend switch and the
    // renew and toggle callbacks all write to it. failed is set only when the first load throws.
    var invites by remember { mutableStateOf<MyInvites?>(null) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this load once for each time the section enters composition, so after a
    // failure it is not tried again until the section is composed anew.
    LaunchedEffect(Unit) {
        runCatching { ServiceLocator.api.myInvites() }
            .onSuccess { invites = it }
            .onFailure { failed = true }
    }

    // Kopfbereich mit Teilen- und Kopieren-Knopf.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
        .background(
            Brush.linearGradient(listOf(Color(0xFF4F9BFF), Color(0xFF2E7DFF), Color(0xFF1B5FD9))),
        ).padding(20.dp),
    ) {
        Box(
            Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.ic_group_add),
                null,
                Modifier.size(24.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "Lade deine Freunde ein",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Teile deinen persönlichen Link. Wer sich darüber registriert, landet direkt bei " +
                "deinen Kontakten – und du bekommst Badges.",
            color = Color.White.copy(alpha = 0.88f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // invites may still be null here, and shareInvite then loads the data itself, so the
            // Share button works even before the screen has finished loading.
            Button(
                onClick = { shareInvite(context, invites) },
                shape = RoundedCornerShape(14.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF1B5FD9),
                    ),
            ) {
                Icon(painterResource(R.drawable.ic_share), null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Teilen")
            }
            // The copy action does nothing while invites is null, and it puts only the link on the
            // clipboard, not the code.
            OutlinedButton(
                onClick = {
                    val current = invites ?: return@OutlinedButton
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("SentChat", current.link))
                    Toast.makeText(context, "Link kopiert", Toast.LENGTH_SHORT).show()
                },
                shape = RoundedCornerShape(14.dp),
                colors =
                    ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White,
                    ),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.5f)),
            ) {
                Icon(painterResource(R.drawable.ic_link), null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Kopieren")
            }
        }
    }

    // invites is a delegated var, which Kotlin cannot smart-cast, so it is read into a local val
    // that the rest of the function treats as non-null.
    val loadedInvites = invites
    if (loadedInvites == null) {
        Spacer(Modifier.height(16.dp))
        if (failed) {
            Text(
                "Konnte nicht geladen werden – Verbindung prüfen.",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.accent)
        }
        // This returns early from the composable, so everything below is skipped while loading or
        // after a failure; the gradient header above stays visible with its buttons.
        return
    }

    sectionTitle("Dein Einladungslink")
    SurfaceCard {
        Column(Modifier.padding(16.dp)) {
            Text(
                loadedInvites.link,
                color = colors.accent,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Oder den Code ${loadedInvites.code} weitergeben – er wird bei der Registrierung " +
                    "eingegeben. Nur wer deinen Link oder Code hat, kann sich als von dir " +
                    "eingeladen anmelden.",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            // The remembered flag keeps the confirmation dialog open across recompositions until
            // it is confirmed, cancelled or dismissed.
            var showRenewConfirm by remember { mutableStateOf(false) }
            TextButton(
                onClick = { showRenewConfirm = true },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("Neuen Link erstellen", color = colors.accent)
            }
            if (showRenewConfirm) {
                // Confirming closes the dialog first and then starts the renewal. The scope comes
                // from rememberCoroutineScope, so the request is cancelled if this composable
                // leaves the composition.
                SaveChatDialog(
                    onDismiss = { showRenewConfirm = false },
                    title = "Neuen Link erstellen?",
                    message =
                        "Dein bisheriger Link und Code funktionieren danach nicht mehr. " +
                            "Wer schon über dich dabei ist, bleibt es.",
                    confirmText = "Neuer Link",
                    onConfirm = {
                        showRenewConfirm = false
                        scope.launch {
                            // loadedInvites is the value captured when this dialog was composed;
                            // renewInvite copies its other fields into the new state.
                            renewInvite(loadedInvites, context) { invites = it }
                        }
                    },
                    icon = painterResource(R.drawable.ic_link),
                    cancelText = "Abbrechen",
                    onCancel = { showRenewConfirm = false },
                )
            }
        }
    }

    sectionTitle("Einstellung")
    SurfaceCard {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Sofort befreunden",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    if (loadedInvites.autoFriend) {
                        "Wer über deine Einladung kommt, ist direkt in deinen Kontakten."
                    } else {
                        "Du bekommst stattdessen eine Freundschaftsanfrage und entscheidest selbst."
                    },
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch updates state right away, before the server answers. loadedInvites is
            // passed as the value from before the toggle, so a failed save can restore it. For
            // example, with autoFriend false, switching on shows true at once; if
            // setInviteAutoFriend throws, onDone(loadedInvites) sets it back to false.
            Switch(
                checked = loadedInvites.autoFriend,
                onCheckedChange = { on ->
                    invites = loadedInvites.copy(autoFriend = on)
                    scope.launch { updateAutoFriend(on, loadedInvites, context) { invites = it } }
                },
                colors = SwitchDefaults.colors(checkedTrackColor = colors.accent),
            )
        }
    }

    sectionTitle("Fortschritt")
    SurfaceCard {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${loadedInvites.count}",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (loadedInvites.count == 1) "Person eingeladen" else "Personen eingeladen",
                    color = colors.textSecondary,
                )
            }
            // A nextAt of 0 or less takes the branch that says every badge has been collected.
            // Otherwise the bar shows count divided by nextAt, limited to the range 0 to 1. For
            // example, count 3 and nextAt 5 give 0.6 and left 2, so the plural "Einladungen" is
            // used.
            if (loadedInvites.nextAt > 0) {
                Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(
                    progress = { (loadedInvites.count.toFloat() / loadedInvites.nextAt).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                    color = colors.accent,
                    trackColor = colors.outline,
                )
                Spacer(Modifier.height(8.dp))
                // This is the difference between nextAt and count, and it picks the singular
                // "Einladung" when it is exactly 1.
                val left = loadedInvites.nextAt - loadedInvites.count
                Text(
                    "Noch $left ${if (left == 1) "Einladung" else "Einladungen"} bis zum Badge " +
                        "„${loadedInvites.nextBadge ?: "Nächste Stufe"}“",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Alle Einladungs-Badges gesammelt – danke!",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The section is left out when the list is empty. A divider is drawn before each row except
    // the first, so n users get n−1 dividers.
    if (loadedInvites.invited.isNotEmpty()) {
        sectionTitle("Über dich dabei")
        SurfaceCard {
            Column {
                loadedInvites.invited.forEachIndexed { index, user ->
                    if (index > 0) HorizontalDivider(color = colors.outline)
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar image is whatever api.mediaUrl returns for user.avatarUrl,
                        // and the second argument is passed as null.
                        Avatar(user.displayName, null, ServiceLocator.api.mediaUrl(user.avatarUrl), size = 40)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                user.displayName,
                                color = colors.textPrimary,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                "@${user.username}",
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only code and link are taken from the server response. count, badges, autoFriend and the invited
 * list come from the snapshot passed in.
 */
private suspend fun renewInvite(
    invites: MyInvites,
    context: Context,
    onDone: (MyInvites) -> Unit,
) {
    // fresh is null when renewInvites throws; then onDone is not called, and the old link and code
    // stay on screen.
    val fresh = runCatching { ServiceLocator.api.renewInvites() }.getOrNull()
    if (fresh == null) {
        Toast.makeText(context, "Link konnte nicht erneuert werden", Toast.LENGTH_SHORT).show()
    } else {
        onDone(invites.copy(code = fresh.code, link = fresh.link))
    }
}

/**
 * This runs after the switch has already changed state. onDone is called on both paths, with the
 * server's value on success or with the snapshot from before the toggle on failure, so the switch
 * always ends up matching one of them.
 */
private suspend fun updateAutoFriend(
    on: Boolean,
    invites: MyInvites,
    context: Context,
    onDone: (MyInvites) -> Unit,
) {
    val fresh = runCatching { ServiceLocator.api.setInviteAutoFriend(on) }.getOrNull()
    if (fresh == null) {
        // The switch goes back to the invites from before the toggle.
        Toast.makeText(context, "Einstellung konnte nicht gespeichert werden", Toast.LENGTH_SHORT).show()
        onDone(invites)
    } else {
        // Only autoFriend is taken from the server; every other field stays as it was in invites.
        onDone(invites.copy(autoFriend = fresh.autoFriend))
    }
}
