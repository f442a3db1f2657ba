/*
 * Renders the entry screen shown before sign-in: a scrollable column with a logo, a two-colour
 * title, a tagline, four feature rows and two buttons. The screen keeps no state apart from its
 * scroll position. Navigation is left to the caller through the onRegister and onLogin callbacks.
 * All colours come from the theme object read during composition. The private FeatureRow helper
 * lays out each icon-and-text entry so the four entries look alike.
 */
package de.obsavel.savechat.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.R
import de.obsavel.savechat.ui.components.LegalLinks
import de.obsavel.savechat.ui.components.PrimaryButton
import de.obsavel.savechat.ui.components.ScreenBackground
import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Has no side effects of its own: the two buttons are its only outputs, and each one forwards its
 * click to the matching callback.
 */
@Composable
fun WelcomeScreen(onLogin: () -> Unit, onRegister: () -> Unit) {
    // Read once per composition and shared by every child below, so a theme change recomposes the
    // whole screen in its new colours.
    val c = SaveChatTheme.colors
    ScreenBackground {
        // The insets and padding come after verticalScroll, so they belong to the scrolled content
        // and keep the first and last items clear of the system bars at either end of the scroll
        // range.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.systemBars) // Systemleisten (oben und unten) freihalten
                .padding(horizontal = 28.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null description makes accessibility services skip the logo, since the title text
            // below says the same thing.
            Image(
                painter = painterResource(R.drawable.sentchat_logo),
                contentDescription = null,
                modifier = Modifier.size(76.dp),
            )
            Spacer(Modifier.height(24.dp))
            // Built as one annotated string so both halves share one typography style and one
            // line, while the first half takes the primary text colour and the second the accent
            // colour.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = c.textPrimary)) { append("Sent") }
                    withStyle(SpanStyle(color = c.accent)) { append("Chat") }
                },
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(12.dp))
            // The embedded line breaks split the tagline into three lines whatever the screen
            // width.
            Text(
                text = "Deine Freunde.\nDeine Chats.\nOhne Werbung und Tracking.",
                color = c.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(36.dp))

            // painterResource is itself composable, so each icon is resolved here in the caller's
            // composition and passed down as a ready Painter.
            FeatureRow(painterResource(R.drawable.ic_chat), "Chats & Gruppen", "mit Fotos, Sprachnachrichten und Umfragen")
            FeatureRow(painterResource(R.drawable.ic_videocall), "Anrufe", "Sprach- und Videoanrufe mit deinen Freunden")
            FeatureRow(painterResource(R.drawable.ic_lock), "Sicher übertragen", "verschlüsselte Verbindung, keine Werbung")
            FeatureRow(painterResource(R.drawable.ic_qr_scan), "Auch im Browser", "per QR-Code auf messenger.example anmelden")

            Spacer(Modifier.height(44.dp))
            PrimaryButton("Account erstellen", onClick = onRegister)
            Spacer(Modifier.height(12.dp))
            // Full width with a fixed height; the content colour and the 1 dp outline come from
            // the theme instead of the Material defaults.
            OutlinedButton(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = c.textPrimary),
                border = BorderStroke(1.dp, c.outline),
            ) {
                Text("Anmelden")
            }
            Spacer(Modifier.height(10.dp))
            LegalLinks()
        }
    }
}

/**
 * Shows one feature: a tinted rounded square holding the icon, followed by the title stacked over
 * the subtitle, all centred vertically in the row.
 */
@Composable
private fun FeatureRow(icon: Painter, title: String, subtitle: String) {
    val c = SaveChatTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background so the tint follows the 12 dp corners; the accent at 14%
        // alpha gives a faint backdrop for the icon, which is drawn in the full accent colour.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // Left without a description because the title text beside it carries the meaning.
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = c.accent)
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = c.textPrimary, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
