/*
 * PIN entry and app lock UI built on the AppLock object's state. PinPad keeps the typed digits
 * locally and hands a completed PIN to onComplete, clearing itself at the same moment.
 * AppLockOverlay covers the app while AppLock.locked is true, sends each PIN to AppLock.tryUnlock
 * and offers a logout after repeated failures. AppLockSettingsDialog walks a string step from
 * "new" to "confirm" to "menu" to set a PIN, and from the menu it changes biometrics, timeout or
 * disables the lock.
 */
package de.obsavel.savechat.ui.lock

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import de.obsavel.savechat.R
import de.obsavel.savechat.ui.components.dndRed
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.launch

// ─── Geteilte PIN-Tastatur ───────────────────────────────────────────────────

/** PIN-Eingabe (standardmäßig 4-stellig) mit Dots und Ziffern-Tastatur. */
@Composable
fun PinPad(
    title: String,
    subtitle: String?,
    error: String?,
    onComplete: (String) -> Unit,
    showBiometric: Boolean = false,
    onBiometric: () -> Unit = {},
    length: Int = 4,
    resetKey: Any? = null,
) {
    val colors = SaveChatTheme.colors
    // Eingabe wird zurückgesetzt, sobald sich resetKey ändert.
    var pin by remember(resetKey) { mutableStateOf("") }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF4F9BFF), Color(0xFF2E7DFF), Color(0xFF1B5FD9)),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.ic_lock_app),
                null,
                Modifier.size(30.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(22.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // One dot per PIN position, filled for positions already typed; e.g. with length 4 and
            // pin "12", dots 0 and 1 use the accent colour and dots 2 and 3 the outline colour.
            repeat(length) { i ->
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (i < pin.length) colors.accent else colors.outline),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // A single space takes the place of a missing error, so the line keeps its height and the
        // keypad does not jump when an error appears.
        Text(error ?: " ", color = dndRed, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))

        // Twelve keys chunked by three give four rows. The bottom-left slot holds "bio" or the
        // empty string, which acts as a blank, unclickable spacer.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", if (showBiometric) "bio" else "", "0", "del")
        keys.chunked(3).forEach { row ->
            Row(
                Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                row.forEach { key ->
                    Box(
                        Modifier
                            .size(70.dp)
                            .clip(CircleShape)
                            .background(if (key.length == 1) colors.surfaceElevated else Color.Transparent)
                            .then(
                                if (key.isEmpty()) {
                                    Modifier
                                } else {
                                    Modifier.clickable {
                                        when {
                                            key == "del" -> pin = pin.dropLast(1)
                                            key == "bio" -> onBiometric()
                                            // Digits are ignored once length is reached, although
                                            // completion clears pin immediately.
                                            pin.length < length -> {
                                                pin += key
                                                if (pin.length == length) {
                                                    // The PIN is copied and cleared before onComplete
                                                    // runs, so the pad is already empty for the next
                                                    // attempt. E.g. with length 4, pressing 1, 2, 3, 4
                                                    // makes pin "1234" on the fourth press; done becomes
                                                    // "1234", pin becomes "", and onComplete("1234") is
                                                    // called.
                                                    val done = pin
                                                    pin = ""
                                                    onComplete(done)
                                                }
                                            }
                                        }
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        when (key) {
                            "del" -> Icon(
                                painterResource(R.drawable.ic_backspace),
                                "Löschen",
                                Modifier.size(24.dp),
                                tint = colors.textPrimary,
                            )
                            "bio" -> Icon(
                                painterResource(R.drawable.ic_fingerprint),
                                "Fingerabdruck",
                                Modifier.size(30.dp),
                                tint = colors.accent,
                            )
                            "" -> {}
                            else -> Text(
                                key,
                                color = colors.textPrimary,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen lock drawn above the app while AppLock.locked is true. Biometrics are offered only
 * when both enabled and available.
 */
@Composable
fun AppLockOverlay() {
    // Nothing is drawn when unlocked. Because this return comes before the remembered state, error
    // and failures are discarded, and each new lock starts with no error and zero failures.
    if (!AppLock.locked) return
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    var failures by remember { mutableStateOf(0) }
    val bio = AppLock.biometric && AppLock.biometricAvailable

    // The biometric prompt opens once automatically when the overlay appears; afterwards only the
    // fingerprint key opens it again.
    LaunchedEffect(Unit) {
        if (bio) AppLock.promptBiometric(context)
    }
    // Zurück schickt die App in den Hintergrund, statt die Sperre zu umgehen.
    BackHandler(enabled = true) {
        (context as? Activity)?.moveTaskToBack(true)
    }

    // The clickable with no indication swallows taps, so nothing beneath the overlay receives
    // them.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {},
        contentAlignment = Alignment.Center,
    ) {
        PinPad(
            "SentChat ist gesperrt",
            "PIN eingeben",
            error,
            onComplete = { pin ->
                if (!AppLock.tryUnlock(pin)) {
                    failures++
                    error = "Falsche PIN"
                }
            },
            showBiometric = bio,
            onBiometric = { AppLock.promptBiometric(context) },
        )
        // From the fifth wrong PIN on, a logout option appears. It logs out first and then
        // disables the lock, both in one coroutine.
        if (failures >= 5) {
            val scope = rememberCoroutineScope()
            TextButton(
                onClick = { scope.launch { logout(); AppLock.disable() } },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp),
            ) {
                Text("PIN vergessen? Abmelden", color = colors.textSecondary)
            }
        }
    }
}

@Composable
fun AppLockSettingsDialog(onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Starts at the menu when a PIN already exists, otherwise straight at new-PIN entry.
    var step by remember { mutableStateOf(if (AppLock.enabled) "menu" else "new") }
    var first by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(colors.surfaceElevated)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (step) {
                "new" -> PinPad(
                    "Neue PIN",
                    "4 Ziffern – nur für diese App",
                    error,
                    onComplete = {
                        first = it
                        error = null
                        step = "confirm"
                    },
                    resetKey = step,
                )
                "confirm" -> PinPad(
                    "PIN wiederholen",
                    null,
                    error,
                    onComplete = {
                        if (it == first) {
                            AppLock.setPin(it)
                            step = "menu"
                            error = null
                        } else {
                            error = "Stimmt nicht überein"
                            step = "new"
                        }
                    },
                    resetKey = step,
                )
                else -> {
                    Text("App-Sperre", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "SentChat fragt nach deiner PIN, bevor jemand deine Chats sieht.",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(14.dp))

                    // The biometric switch is shown only when the device offers biometrics;
                    // tapping the row toggles it just as the switch does.
                    if (AppLock.biometricAvailable) {
                        Row(
                            Modifier
                                .clickable { AppLock.useBiometric(!AppLock.biometric) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Fingerabdruck / Gesicht", Modifier.weight(1f), color = colors.textPrimary)
                            Switch(
                                checked = AppLock.biometric,
                                onCheckedChange = { AppLock.useBiometric(it) },
                            )
                        }
                    }

                    Text(
                        "Sperren nach",
                        Modifier.padding(top = 8.dp),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Row(
                        Modifier.padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Timeout choices are in seconds. A chip is highlighted only when
                        // AppLock.timeoutSec equals its value exactly, so any other stored value
                        // highlights none.
                        listOf(0 to "Sofort", 60 to "1 Min.", 300 to "5 Min.", 1800 to "30 Min.").forEach { (seconds, label) ->
                            val selected = AppLock.timeoutSec == seconds
                            Text(
                                label,
                                Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(if (selected) colors.accent else colors.surface)
                                    .clickable { AppLock.setTimeout(seconds) }
                                    .padding(horizontal = 10.dp, vertical = 7.dp),
                                color = if (selected) Color.White else colors.textPrimary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))

                    Row {
                        // Disables the lock and closes the dialog in one tap.
                        TextButton(onClick = {
                            AppLock.disable()
                            onDismiss()
                        }) {
                            Text("Deaktivieren")
                        }
                        Spacer(Modifier.width(4.dp))
                        // Only restarts the entry flow. AppLock.setPin is called only after a
                        // matching confirmation, so dismissing midway leaves the previous PIN in
                        // place.
                        TextButton(onClick = {
                            first = ""
                            step = "new"
                        }) {
                            Text("PIN ändern")
                        }
                        Spacer(Modifier.width(4.dp))
                        TextButton(onClick = onDismiss) {
                            Text("Fertig")
                        }
                    }
                }
            }
        }
    }
}
