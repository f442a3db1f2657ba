/*
 * Shows a password-gated list of user reports, driven by state flows that AdminViewModel exposes
 * and Compose collects, so every model emission recomposes the screen. While locked, the screen
 * shows only the header, an error banner and a password form. The typed password stays local to
 * the composable until the button hands it to model.unlock. Once unlocked, a checkbox row toggles
 * whether handled reports are included. ReportCard draws each visible report, and its buttons call
 * back into model.setHandled. The back arrow calls model.lock before onBack.
 */
package de.obsavel.savechat.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.Report
import de.obsavel.savechat.ui.components.EmptyArt
import de.obsavel.savechat.ui.components.EmptyState
import de.obsavel.savechat.ui.components.ErrorBanner
import de.obsavel.savechat.ui.components.PrimaryButton
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.components.SurfaceCard
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Admin-Ansicht mit allen Meldungen. Zugang erst nach Admin-Passwort-Abfrage.
 */
@Composable
fun AdminScreen(onBack: () -> Unit, model: AdminViewModel = viewModel()) {
    val colors = SaveChatTheme.colors
    // Each collectAsState subscribes only while this composable is in the composition, and each
    // read below triggers recomposition when the matching flow emits.
    val unlocked by model.unlocked.collectAsState()
    val reports by model.reports.collectAsState()
    val openCount by model.openCount.collectAsState()
    val loading by model.loading.collectAsState()
    val error by model.error.collectAsState()
    val showHandled by model.showHandled.collectAsState()

    // A plain remember keeps the password only while the screen stays composed. Nothing here
    // clears it after a successful unlock; the model receives it only when the button is clicked.
    var password by remember { mutableStateOf("") }
    // Sichtbare Meldungen: offene immer, erledigte nur auf Wunsch.
    val visible = remember(reports, showHandled) {
        // The filter reruns only when the list or the toggle changes. For example, three reports
        // with one handled give two visible entries while showHandled is false, and all three when
        // it is true.
        if (showHandled) reports else reports.filter { !it.handled }
    }

    ScreenBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The model's lock is called before the caller navigates, so it runs even if
                // onBack disposes this screen immediately.
                IconButton(onClick = { model.lock(); onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück", tint = colors.textPrimary)
                }
                // The weight makes the title column take all remaining width, which pushes the
                // refresh icon to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Meldungen", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
                    if (unlocked) {
                        // openCount comes straight from the model and ignores the visible filter.
                        // A count of 0 shows the secondary-coloured "Nichts Offenes", and 3 shows
                        // "3 offen" in the accent colour.
                        Text(
                            if (openCount == 0) "Nichts Offenes" else "$openCount offen",
                            color = if (openCount == 0) colors.textSecondary else colors.accent,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Refreshing is offered only after unlocking.
                if (unlocked) {
                    IconButton(onClick = { model.refresh() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren", tint = colors.textPrimary)
                    }
                }
            }

            // The banner sits outside the lock branch, so an error from a failed unlock appears
            // above the password form, and a later load error appears above the list.
            ErrorBanner(
                message = error,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )

            if (!unlocked) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(
                        "Dieser Bereich zeigt alle Meldungen, die Nutzer auf deinem Server abgegeben haben. Zugang nur mit dem Admin-Passwort.",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(20.dp))
                    SaveChatTextField(
                        value = password,
                        onValueChange = { password = it; model.clearError() },
                        label = "Admin-Passwort",
                        isPassword = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    Spacer(Modifier.height(16.dp))
                    // The button stays disabled for an empty or whitespace-only password and while
                    // loading. This stops a second unlock request from starting during a pending
                    // one.
                    PrimaryButton(
                        text = "Öffnen",
                        onClick = { model.unlock(password) },
                        enabled = password.isNotBlank() && !loading,
                        loading = loading,
                    )
                }
            } else {
                // Filter: die erledigten Meldungen lassen sich zuschalten.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { model.toggleShowHandled() }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both the checkbox and the clickable row call toggleShowHandled and ignore
                    // the checkbox's proposed value, so the model alone decides the new state.
                    Checkbox(checked = showHandled, onCheckedChange = { model.toggleShowHandled() })
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Erledigte mit anzeigen",
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // An empty visible list has two causes. With no reports at all it says "Keine
                // Meldungen". With, say, two reports that are both handled while the filter hides
                // them, it says "Alles erledigt" and points to the checkbox.
                if (visible.isEmpty()) {
                    EmptyState(
                        title = if (reports.isEmpty()) "Keine Meldungen" else "Alles erledigt",
                        message = if (reports.isEmpty()) "Bisher hat niemand jemanden gemeldet." else "Setze oben den Haken, um die erledigten Meldungen zu sehen.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        art = EmptyArt.DONE,
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying items by id keeps each item's composition tied to its report when
                        // the list reorders or items drop out of the filter. Compose rejects
                        // duplicate keys, so ids must be unique within the list.
                        items(visible, key = { it.id }) { report ->
                            ReportCard(report, onSetHandled = { model.setHandled(report, it) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one report as a card: a header with reason and time, target and reporter lines, an
 * optional note and one action. The action reports the desired new handled value through
 * onSetHandled rather than changing anything itself.
 */
@Composable
fun ReportCard(report: Report, onSetHandled: (Boolean) -> Unit) {
    val colors = SaveChatTheme.colors
    SurfaceCard {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tint uses the theme's error colour for open reports and the muted secondary
                // colour once a report is handled.
                Icon(
                    painterResource(R.drawable.ic_report),
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = if (report.handled) colors.textSecondary else MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(10.dp))
                // The reason takes the remaining row width so the timestamp stays right-aligned,
                // however long the reason is.
                Text(
                    report.reason,
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // createdAt is passed unchanged to formatListTime, which produces the displayed
                // label.
                Text(
                    formatListTime(report.createdAt),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(12.dp))
            // A null target shows "unbekannt". Otherwise displayName "Test" with username "test"
            // becomes "Test (@test)". The reporter line below uses the same format.
            val targetText = report.target?.let { "${it.displayName} (@${it.username})" } ?: "unbekannt"
            Party("Gemeldet", targetText)
            Spacer(Modifier.height(4.dp))
            val reporterText = report.reporter?.let { "${it.displayName} (@${it.username})" } ?: "unbekannt"
            Party("Von", reporterText)
            // Notes that are empty or contain only whitespace are skipped entirely, including the
            // spacer above them.
            if (report.note.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    report.note,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.surfaceElevated)
                        .padding(12.dp),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            // A handled report gets a low-emphasis text button that sends false, and an open one
            // gets a filled button that sends true. Each button sends a fixed value, not a toggle.
            if (report.handled) {
                TextButton(onClick = { onSetHandled(false) }) {
                    Text("Wieder als offen markieren")
                }
            } else {
                Button(
                    onClick = { onSetHandled(true) },
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("Als erledigt markieren")
                }
            }
        }
    }
}

/**
 * Draws a muted "label: " prefix followed by the value. Top alignment keeps the label on the
 * value's first line when the value wraps.
 */
@Composable
private fun Party(label: String, value: String) {
    val colors = SaveChatTheme.colors
    Row(verticalAlignment = Alignment.Top) {
        Text("$label: ", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Text(value, color = colors.textPrimary, style = MaterialTheme.typography.bodySmall)
    }
}
