/*
 * Holds five prebuilt composable lambdas used by the friends screen: an empty-list placeholder,
 * two small action icons, a label and a section header. Each is wrapped with
 * composableLambdaInstance using a fixed numeric key and false as the tracking flag. Because they
 * live in an object, each lambda is created once and the same instance is passed every time it is
 * used.
 */
package de.obsavel.savechat.ui.friends

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.ui.components.EmptyArt
import de.obsavel.savechat.ui.components.EmptyState

internal object ComposableSingletonsFriendsScreen {
    /**
     * Lazy-list item shown when there are no friends. It is a 380 dp high EmptyState with the
     * FRIENDS art, telling the user to search for a username above and send a request. Its scope
     * parameter is not used.
     */
    val `lambda-574969221` = androidx.compose.runtime.internal.composableLambdaInstance(
        574969221,
        false,
        @Composable { scope: LazyItemScope ->
            val art = EmptyArt.FRIENDS
            EmptyState(
            "Noch keine Freunde",
            "Suche oben nach einem Benutzernamen und sende eine Anfrage.",
            Modifier
                .fillMaxWidth()
                .height(380.dp),
            art)
        })

    /**
     * 18 dp check icon whose content description "Annehmen" (accept) is what screen readers
     * announce.
     */
    val `lambda-1746238323` = androidx.compose.runtime.internal.composableLambdaInstance(
        -1746238323,
        false,
        @Composable {
            Icon(
            Icons.Filled.Check,
            "Annehmen",
            Modifier.size(18.dp))
        })

    /**
     * Close icon for rejecting ("Ablehnen"). It has the same 18 dp size as the check icon, so both
     * actions line up.
     */
    val `lambda-203265098` = androidx.compose.runtime.internal.composableLambdaInstance(
        -203265098,
        false,
        @Composable {
            Icon(
            Icons.Filled.Close,
            "Ablehnen",
            Modifier.size(18.dp))
        })

    /**
     * RowScope content showing the label "Anfragen" (requests) in the labelMedium style.
     */
    val `lambda-477061998` = androidx.compose.runtime.internal.composableLambdaInstance(
        477061998,
        false,
        @Composable { scope: RowScope ->
            Text(
            "Anfragen",
            style = MaterialTheme.typography.labelMedium)
        })

    /**
     * Lazy-list header reading "Suchergebnisse" (search results). SectionHeader is not imported,
     * so it comes from this same package.
     */
    val `lambda-555428099` = androidx.compose.runtime.internal.composableLambdaInstance(
        555428099,
        false,
        @Composable { scope: LazyItemScope ->
            SectionHeader("Suchergebnisse")
        })
}
