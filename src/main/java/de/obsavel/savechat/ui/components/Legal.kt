/*
 * Shows the app's legal links and opens them in a browser. openLegalPage asks
 * ServiceLocator.api.legalUrl for the URL of a page key and launches a view intent for it.
 * TermsCheckbox builds a consent label with two clickable link spans. LegalLinks shows a centered
 * row of three text buttons. Both composables pass the same page keys to openLegalPage. The
 * checkbox keeps no state of its own: the caller holds checked and must update it from the
 * callback.
 */
package de.obsavel.savechat.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Öffnet eine Rechtsseite im Browser. */
fun openLegalPage(context: Context, page: String) {
    // runCatching swallows any exception from startActivity, such as when no app can handle the
    // URL, so the tap then does nothing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(ServiceLocator.api.legalUrl(page)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Akzeptanz-Checkbox mit klickbaren Links zu Nutzungsbedingungen & Datenschutz.
 */
@Composable
fun TermsCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val colors = SaveChatTheme.colors
    val context = androidx.compose.ui.platform.LocalContext.current
    val linkStyles =
        androidx.compose.ui.text.TextLinkStyles(
            style = androidx.compose.ui.text.SpanStyle(
                color = colors.accent,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    // Each LinkAnnotation.Clickable carries a tag ("terms" or "privacy") and applies linkStyles,
    // in accent colour and semi-bold, only to the text appended inside its withLink block.
    val text = androidx.compose.ui.text.buildAnnotatedString {
        append("Ich habe die ")
        withLink(
            androidx.compose.ui.text.LinkAnnotation.Clickable("terms", linkStyles) {
                openLegalPage(context, "nutzungsbedingungen")
            },
        ) { append("Nutzungsbedingungen") }
        append(" und die ")
        withLink(
            androidx.compose.ui.text.LinkAnnotation.Clickable("privacy", linkStyles) {
                openLegalPage(context, "datenschutz")
            },
        ) { append("Datenschutzerklärung") }
        append(" gelesen und bin mindestens 16 Jahre alt.")
    }
    // A tap on the row calls onCheckedChange(!checked), so checked=false sends true. The caller
    // must feed the new value back as checked or the box stays unchanged.
    Row(
        modifier = modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Checkbox passes its new value straight to the same callback the row uses.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = colors.accent, uncheckedColor = colors.textSecondary),
        )
        Spacer(Modifier.width(4.dp))
        Text(text, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Impressum | Datenschutz | Nutzungsbedingungen. */
@Composable
fun LegalLinks(modifier: Modifier = Modifier) {
    val colors = SaveChatTheme.colors
    val context = androidx.compose.ui.platform.LocalContext.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair maps a shown label to the page key given to legalUrl, and list order sets the
        // left-to-right order of the buttons.
        listOf("Impressum" to "impressum", "Datenschutz" to "datenschutz", "Nutzungsbedingungen" to "nutzungsbedingungen")
            .forEach { (label, page) ->
                TextButton(
                    onClick = { openLegalPage(context, page) },
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Text(label, color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
    }
}
