/*
 * Compose widgets for showing and redeeming badges: a verified tick, a square badge icon, a
 * scrollable badge strip with a detail popup, and a dialog that loads the user's badges and
 * redeems codes. Badge data and image URLs come from ServiceLocator.api through mediaUrl, myBadges
 * and redeemBadge. BadgeIcon is the shared building block: BadgeRow draws each badge with it, and
 * BadgesDialog puts a BadgeRow inside its own dialog. Every composable keeps its UI state in local
 * remember values, so nothing is shared between them except the api calls.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.BadgeView
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Tint for the verified icon drawn by VerifiedMark.
 */
val VerifiedBlue = Color(0xFF3B9DFF)

/**
 * Emits nothing when verified is false; otherwise a 4dp gap and then the icon, so it can sit
 * straight after a name inside a Row. size is in dp and defaults to 16.
 */
@Composable
fun VerifiedMark(verified: Boolean, size: Int = 16) {
    if (!verified) return
    Spacer(Modifier.width(4.dp))
    Icon(
        painter = painterResource(R.drawable.ic_verified),
        contentDescription = "Verifiziert",
        tint = VerifiedBlue,
        modifier = Modifier.size(size.dp),
    )
}

/**
 * The corner radius is sizeDp / 4 in integer division, so 44 gives 11dp, 24 gives 6dp and 72 gives
 * 18dp.
 */
@Composable
fun BadgeIcon(badge: BadgeView, sizeDp: Int = 44) {
    val c = SaveChatTheme.colors
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(RoundedCornerShape((sizeDp / 4).dp))
            .background(c.surfaceElevated),
        contentAlignment = Alignment.Center,
    ) {
        // A null URL means there is no image to load, and the generic badge drawable is shown
        // instead.
        val url = ServiceLocator.api.mediaUrl(badge.iconMediaId)
        if (url != null) {
            // Fit with 4dp padding keeps the whole image visible inside the rounded box.
            AsyncImage(
                model = url,
                contentDescription = badge.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(4.dp),
            )
        } else {
            // The fallback glyph takes 55 percent of the box, for example 0.55 × 44 = 24.2dp.
            Icon(
                painter = painterResource(R.drawable.ic_badge),
                contentDescription = null,
                tint = c.accent,
                modifier = Modifier.size((sizeDp * 0.55f).dp),
            )
        }
    }
}

/** Waagerechte Badge-Leiste; Tipp zeigt Beschreibung. */
@Composable
fun BadgeRow(badges: List<BadgeView>, modifier: Modifier = Modifier) {
    // An empty list renders nothing at all, not even an empty scroll row.
    if (badges.isEmpty()) return
    val c = SaveChatTheme.colors
    // Holds the badge that was tapped last; while it is non-null the detail dialog below is shown,
    // and setting it back to null closes it.
    var shown by remember { mutableStateOf<BadgeView?>(null) }
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry has a fixed width of 44dp, so long names are cut to one line with an ellipsis
        // instead of widening the strip.
        for (b in badges) {
            Column(
                modifier = Modifier
                    .width(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { shown = b }
                    .padding(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The strip uses the small 24dp icon, and the detail dialog uses 72dp.
                BadgeIcon(b, 24)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = b.name,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, lineHeight = 10.sp),
                    color = c.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // The body joins two optional lines with a newline: the description, if it is not blank, and
    // "Seit" plus a German long date built from redeemedAt as epoch milliseconds. A redeemedAt of
    // zero or less drops the date line, and if both parts are missing the body is empty.
    shown?.let { b ->
        AlertDialog(
            onDismissRequest = { shown = null },
            confirmButton = {
                TextButton(onClick = { shown = null }) { Text("OK", color = c.accent) }
            },
            title = { Text(b.name, color = c.textPrimary, textAlign = TextAlign.Center) },
            text = {
                val date = b.redeemedAt.takeIf { it > 0 }?.let {
                    "Seit " + SimpleDateFormat("d. MMMM yyyy", Locale.GERMANY).format(Date(it))
                }
                Text(
                    listOfNotNull(b.description.takeIf { it.isNotBlank() }, date).joinToString("\n"),
                    color = c.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            icon = { BadgeIcon(b, 72) },
            containerColor = c.surfaceElevated,
        )
    }
}

/**
 * Loads the badge list once, shows it or an empty hint, and offers a code field whose successful
 * redemption opens a celebration popup and refreshes the list.
 */
@Composable
fun BadgesDialog(onDismiss: () -> Unit) {
    val c = SaveChatTheme.colors
    val scope = rememberCoroutineScope()
    // null means still loading, and an empty list means loaded with no badges.
    var badges by remember { mutableStateOf<List<BadgeView>?>(null) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var redeeming by remember { mutableStateOf(false) }
    // The badge returned by the last successful redemption. While it is set, a second dialog is
    // shown on top of the main one.
    var justGot by remember { mutableStateOf<BadgeView?>(null) }

    // The Unit key runs this only once, when the dialog first appears. Any exception becomes an
    // empty list, so a failed load shows the no-badges hint rather than an error.
    LaunchedEffect(Unit) {
        badges = runCatching { ServiceLocator.api.myBadges() }.getOrDefault(emptyList())
    }

    // Dismissing this popup only clears justGot and leaves the main dialog open.
    justGot?.let { b ->
        AlertDialog(
            onDismissRequest = { justGot = null },
            confirmButton = {
                TextButton(onClick = { justGot = null }) { Text("Super", color = c.accent) }
            },
            title = { Text("Badge freigeschaltet!", color = c.textPrimary, textAlign = TextAlign.Center) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Text(b.name, style = MaterialTheme.typography.titleLarge, color = c.textPrimary, fontWeight = FontWeight.Bold)
                    if (b.description.isNotBlank()) Text(b.description, color = c.textSecondary, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(6.dp))
                    Text("Es erscheint jetzt in deinem Profil.", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            },
            icon = { BadgeIcon(b, 88) },
            containerColor = c.surfaceElevated,
        )
    }

    // The content column is capped at 480dp and scrolls, so a long badge list cannot push the code
    // field off screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen", color = c.accent) } },
        title = { Text("Badges", color = c.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                // Three states: a spinner while loading, a hint for an empty list, or the tappable
                // BadgeRow.
                when (val list = badges) {
                    null -> CircularProgressIndicator(color = c.accent)
                    else -> if (list.isEmpty()) {
                        Text("Du hast noch keine Badges. Hast du einen Code? Dann löse ihn unten ein.", color = c.textSecondary)
                    } else BadgeRow(list)
                }
                HorizontalDivider(color = c.outline)
                Text("Code einlösen", color = c.textPrimary, style = MaterialTheme.typography.titleSmall)
                // Input is uppercased and cut to 40 characters, and each edit clears the last
                // error message.
                SaveChatTextField(
                    value = code,
                    onValueChange = { code = it.uppercase().take(40); error = null },
                    label = "Code",
                    placeholder = "z. B. SOMMER2026",
                )
                // Shows the message of the exception from the last failed redemption.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The button stays disabled for a blank code and while a request is in flight,
                // which stops double submits.
                Button(
                    onClick = {
                        redeeming = true
                        scope.launch {
                            // The code is trimmed before it is sent, so surrounding spaces typed
                            // into the field are not included.
                            runCatching { ServiceLocator.api.redeemBadge(code.trim()) }
                                .onSuccess {
                                    // Setting justGot opens the celebration popup, and clearing
                                    // code also disables the button again.
                                    justGot = it
                                    code = ""
                                    // The list is reloaded so the new badge appears; if this
                                    // reload fails, the old entries are kept.
                                    badges = runCatching { ServiceLocator.api.myBadges() }.getOrNull() ?: badges
                                }
                                .onFailure { error = it.message }
                            // Runs after success and after failure alike, so the button and its
                            // label return to normal in both cases.
                            redeeming = false
                        }
                    },
                    enabled = code.isNotBlank() && !redeeming,
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (redeeming) "Prüfe …" else "Einlösen", color = Color.White) }
            }
        },
        containerColor = c.surfaceElevated,
    )
}
