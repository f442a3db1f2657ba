/*
 * Builds the extras around a chat message: link detection and opening, a link preview card, a
 * tiled map card for locations, the delete and forward dialogs, a pinned-message banner, inline
 * search results, and short text, icon and time labels for messages. The composables take their
 * colours from SaveChatTheme and get preview data and image URLs from ServiceLocator, while Coil's
 * AsyncImage loads the images. openUrl is shared: the preview card uses it on tap, and the
 * location card uses it as its web fallback. shortPreview supplies the text of the pinned banner.
 * The dialogs and the banner do not change messages themselves; they call the caller's callbacks,
 * and the dialogs call the chosen action before onDismiss.
 */
package de.obsavel.savechat.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.LinkPreview
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.components.SaveChatDialog
import de.obsavel.savechat.ui.components.fileTypeOf
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Matches http(s) links in a message text. */
private val UrlPattern = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)

/** The first http(s) link in [text], or null if there is none. */
fun firstUrl(text: String): String? =
    UrlPattern.find(text)?.value?.trimEnd('.', ',', ')', '!', '?', ':', ';')

/**
 * Opens url in whatever app handles ACTION_VIEW. NEW_TASK is added because context need not be an
 * Activity. runCatching drops any failure, such as no app handling the URI, so a tap then does
 * nothing instead of crashing.
 */
fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * A rich preview for a URL: site, title and description plus cover and favicon
 * via [AsyncImage]. Renders nothing until a preview arrives.
 */
@Composable
fun LinkPreviewCard(url: String, own: Boolean, context: Context) {
    val colors = SaveChatTheme.colors
    // produceState is keyed by url, so the fetch starts again whenever the URL changes. If
    // linkPreview yields null, the card stays empty.
    val preview by produceState<LinkPreview?>(initialValue = null, url) {
        value = ServiceLocator.chats.linkPreview(url)
    }
    // Returning early from the composable emits no UI at all while no preview is available.
    val p = preview ?: return

    // On the user's own bubble, translucent white stands in for the theme's secondary text colour,
    // which would not contrast with the bubble.
    val onBubble = if (own) Color.White.copy(alpha = 0.75f) else colors.textSecondary
    Column(
        modifier = Modifier
            .padding(top = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (own) Color.White.copy(alpha = 0.16f)
                else colors.background.copy(alpha = 0.55f),
            )
            .clickable { openUrl(context, url) },
    ) {
        // The cover URL is built from p.url, the preview's own URL, not from the url parameter.
        if (p.hasImage) {
            AsyncImage(
                model = ServiceLocator.api.linkPreviewImageUrl(p.url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.91f)    // the common link-preview cover ratio
                    .background(Color.Black.copy(alpha = 0.15f)),
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Accent stripe.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .heightIn(min = 34.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (own) Color.White.copy(alpha = 0.7f) else colors.accent),
            )
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The header falls back to the domain when the site has no name. If both are null,
                // the header row holds at most the favicon.
                val site = p.site ?: p.domain
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The favicon and its 6 dp gap appear only together, so text without an icon
                    // starts flush with the stripe.
                    if (p.hasIcon) {
                        AsyncImage(
                            model = ServiceLocator.api.linkPreviewIconUrl(p.url),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp).clip(RoundedCornerShape(4.dp)),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    if (site != null) {
                        Text(
                            site,
                            color = if (own) Color.White.copy(alpha = 0.9f) else colors.accent,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Title and description are each optional. Their spacers sit inside the let blocks
                // so that a missing field leaves no gap.
                p.title?.let {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        it,
                        color = if (own) colors.bubbleOwnText else colors.bubbleOtherText,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                p.description?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        it,
                        color = onBubble,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The host is shown only when the site name differs from it.
                val host = p.domain
                // When site is null, the domain is already shown as the header through the
                // fallback above. Requiring a non-null site here keeps the host from appearing
                // twice. The comparison ignores case, so "Example.com" and "example.com" count as
                // the same.
                if (host != null && p.site != null &&
                    !p.site.equals(host, ignoreCase = true)
                ) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        host,
                        color = onBubble.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** Zoom level of the map tiles. */
private const val MAP_ZOOM = 16

/**
 * Location message built from [AsyncImage] map tiles with a centred marker.
 * Tap opens the coordinates in a maps app; without one, OSM on the web.
 */
@Composable
fun LocationCard(latitude: Double, longitude: Double, context: Context) {
    // Web-Mercator tile coordinates over the whole world at MAP_ZOOM.
    val px = (longitude + 180.0) / 360.0 * 65536.0
    // Degrees are converted to radians for cos and tan.
    val rad = latitude * PI / 180.0
    // Web-Mercator y runs from 0 at the top to 65536 at the bottom. Here 65536 is 2 to the power
    // 16, the number of tiles per axis at MAP_ZOOM, so the two must be kept in step. Worked
    // example: latitude 0 gives tan 0 and cos 1, so ln(1) = 0 and py = 0.5 × 65536 = 32768. Near a
    // pole the value falls far outside 0..65535.
    val py = (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * 65536.0
    // floor gives the tile index, and the fractional part left over from px is the point's
    // position inside that tile. For example, longitude 0 gives px = 180 / 360 × 65536 = 32768, so
    // tx = 32768 with fraction 0.
    val tx = floor(px).toInt()
    val ty = floor(py).toInt()

    // Tiles are drawn at 128 dp whatever their pixel size. The fraction inside a tile is scaled by
    // this size to place the point.
    val tileSize = 128.dp
    // BoxWithConstraints supplies maxWidth and maxHeight, which the tile origin needs in order to
    // centre the point.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFDDE3EA))          // shown where no tile is loaded
            .clipToBounds()
            .clickable {
                // The q parameter asks the maps app to mark the point, not just centre the map on
                // it.
                val geo = "geo:$latitude,$longitude?q=$latitude,$longitude"
                // Any failure, most often no app handling geo: URIs, falls through to onFailure.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(geo))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }.onFailure {
                    // The web fallback uses zoom 17 in its fragment, which is independent of
                    // MAP_ZOOM.
                    openUrl(
                        context,
                        "https://www.openstreetmap.org/" +
                            "?mlat=$latitude&mlon=$longitude#map=17/$latitude/$longitude",
                    )
                }
            },
    ) {
        // Centre the point (px, py) in the box with the nine tiles around (tx, ty).
        val originX = maxWidth / 2 - tileSize * (px - tx).toFloat()
        // The origin is where the top-left corner of tile (tx, ty) is drawn. For latitude 0 and
        // longitude 0 both fractions are 0, so that corner sits exactly at the box centre.
        val originY = maxHeight / 2 - tileSize * (py - ty).toFloat()
        // A 3 × 3 block covers 384 dp square around the centre tile, which is more than the 150 dp
        // height needs.
        for (dx in -1..1) for (dy in -1..1) {
            val ox = tx + dx
            val oy = ty + dy
            // Neighbours outside the grid are skipped, not wrapped around. At longitude 180, tx is
            // 65536, so only the dx = -1 column is drawn. Near a pole every tile is skipped and
            // only the background colour shows.
            if (ox !in 0..65535 || oy !in 0..65535) continue
            // Each tile is shifted by whole tile sizes from the shared origin, so the nine tiles
            // line up edge to edge.
            AsyncImage(
                model = ServiceLocator.api.mapTileUrl(MAP_ZOOM, ox, oy),
                contentDescription = null,
                modifier = Modifier
                    .size(tileSize)
                    .offset(x = originX + tileSize * dx, y = originY + tileSize * dy),
            )
        }
        // The pin is raised by 15 dp so that its lower tip, not its middle, lies near the centred
        // point.
        Icon(
            Icons.Filled.LocationOn,
            contentDescription = "Standort",
            modifier = Modifier.size(34.dp).align(Alignment.Center).offset(y = (-15).dp),
            tint = Color(0xFFE53935),
        )
        // Drawn after the tiles, so the attribution sits on top of them in the bottom-right
        // corner.
        Text(
            "© OpenStreetMap",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .background(Color.White.copy(alpha = 0.7f))
                .padding(horizontal = 4.dp, vertical = 1.dp),
            color = Color.Black.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Delete confirmation. Own messages that are not deleted and are no calls can
 * also be deleted for everyone ([wipe]); otherwise they are deleted only for you.
 */
@Composable
fun DeleteMessageDialog(
    message: Message,
    own: Boolean,
    onDismiss: () -> Unit,
    onForMe: () -> Unit,
    onForAll: () -> Unit,
) {
    // Deleting for everyone is offered only for the user's own, not yet deleted, non-call
    // messages. In every other case the dialog offers deleting only for the user.
    val wipe = own && !message.deleted && message.kind != "call"
    // Both buttons run their action first and then onDismiss, so the dialog closes after the
    // choice has been passed on.
    SaveChatDialog(
        title = "Nachricht löschen?",
        onDismiss = onDismiss,
        text = if (wipe) "Für alle löschen entfernt sie auch bei deinem Kontakt." else null,
        confirmText = if (wipe) "Für alle löschen" else "Für mich löschen",
        onConfirm = { if (wipe) onForAll() else onForMe(); onDismiss() },
        destructive = true,
        // With the wipe option, the second button deletes only for you.
        dismissText = if (wipe) "Nur für mich" else "Abbrechen",
        onDismissButton = { if (wipe) onForMe(); onDismiss() },
    )
}

/** "Forward to …": a list of the other chats to pick from. */
@Composable
fun ForwardDialog(
    targets: List<Conversation>,
    onDismiss: () -> Unit,
    onPick: (Conversation) -> Unit,
) {
    val colors = SaveChatTheme.colors
    // The dialog's only button is a cancel that simply closes it. A target is chosen by tapping a
    // row.
    SaveChatDialog(
        title = "Weiterleiten an …",
        onDismiss = onDismiss,
        confirmText = "Abbrechen",
        onConfirm = onDismiss,
    ) {
        // With no other chats, a hint is shown instead of an empty list.
        if (targets.isEmpty()) {
            Text("Keine anderen Chats.", color = colors.textSecondary)
        } else {
            // The height cap keeps a long list inside the dialog and lets it scroll.
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Rows are keyed by conversation id, so their state follows a chat when the list
                // changes. Picking a chat calls onPick and then closes the dialog.
                items(targets.size, key = { targets[it].id }) { i ->
                    ConversationItem(targets[i], { onPick(it); onDismiss() }, {}, colors)
                }
            }
        }
    }
}

/**
 * Thin top bar for a pinned message: a tap calls [onClick], the x unpins.
 */
@Composable
fun PinnedBanner(message: Message, onClick: () -> Unit, onUnpin: () -> Unit) {
    val colors = SaveChatTheme.colors
    // The whole row is the tap target for onClick. The end padding is small because the close
    // button brings its own touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface.copy(alpha = 0.95f))
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.accent),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painterResource(R.drawable.ic_pin),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = colors.accent,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "Angepinnt",
                    color = colors.accent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The message line is cut to one line with an ellipsis. Its text comes from
            // shortPreview.
            Text(
                shortPreview(message),
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The close button handles its own tap, so unpinning does not also fire onClick.
        IconButton(onClick = onUnpin) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "Lösen",
                modifier = Modifier.size(18.dp),
                tint = colors.textSecondary,
            )
        }
    }
}

/** Short one-line preview of a message – a kind label where media has no text. */
fun shortPreview(m: Message): String = when {
    // Order matters. A deleted message shows as deleted whatever its kind, and a view-once message
    // never reveals its caption. View-once messages that are not videos are labelled as photos.
    m.deleted -> "Gelöschte Nachricht"
    m.viewOnce -> if (m.kind == "video") "Video (einmal ansehen)" else "Foto (einmal ansehen)"
    // A caption is shown when present. A blank or whitespace-only caption falls back to the label.
    m.kind == "image" -> m.text.ifBlank { "Foto" }
    m.kind == "video" -> m.text.ifBlank { "Video" }
    m.kind == "audio" -> "Sprachnachricht"
    m.kind == "location" -> "Standort"
    m.kind == "event" -> "Termin: ${m.text}"
    m.kind == "poll" -> "Umfrage: ${m.text}"
    // Any other kind, including calls and plain text, returns the text unchanged, which may be
    // empty.
    m.kind == "file" -> m.mediaName ?: "Datei"
    else -> m.text
}

/**
 * Inline list of search results in the current chat; tapping a result calls
 * [onPick]. Queries shorter than two characters only show a hint.
 */
@Composable
fun SearchResultList(
    results: List<Message>,
    query: String,
    myId: String?,
    onPick: (Message) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = SaveChatTheme.colors
    Column(
        modifier = modifier.fillMaxWidth().background(colors.surface),
    ) {
        when {
            // The query is trimmed first, so " a " counts as one character. This check comes
            // before the empty check, so the hint replaces any results.
            query.trim().length < 2 -> Text(
                "Mindestens zwei Zeichen eingeben.",
                modifier = Modifier.padding(16.dp),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            results.isEmpty() -> Text(
                "Nichts gefunden.",
                modifier = Modifier.padding(16.dp),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Results are keyed by message id, and tapping one passes that message to onPick.
                items(results.size, key = { results[it].id }) { i ->
                    SearchResultItem(results[i], onPick, colors, myId = myId)
                }
            }
        }
    }
}

/**
 * Returns the drawable id for a message's preview icon. Its checks follow the same order as
 * shortPreview, so deleted and view-once messages win over their kind. Unlike shortPreview, calls
 * get an icon. Plain text and unknown kinds give null, which means no icon.
 */
@DrawableRes
fun previewIcon(m: Message): Int? = when {
    m.deleted -> R.drawable.ic_block
    m.viewOnce -> R.drawable.ic_eye
    m.kind == "image" -> R.drawable.ic_photo
    m.kind == "video" -> R.drawable.ic_videocam
    m.kind == "audio" -> R.drawable.ic_mic
    m.kind == "location" -> R.drawable.ic_location
    m.kind == "event" -> R.drawable.ic_event
    m.kind == "poll" -> R.drawable.ic_poll
    // The icon of the file's type.
    m.kind == "file" -> fileTypeOf(m.mediaName, m.mediaMime).icon
    m.kind == "call" -> R.drawable.ic_call
    else -> null
}

/**
 * Remaining time until [expiresAt] as a short label such as «noch 5 Std.»;
 * minutes never go below one.
 */
fun remainingLabel(expiresAt: Long, now: Long = System.currentTimeMillis()): String {
    // Integer division drops partial minutes, and a time in the past clamps to 0. For example, 59
    // min 59 s left gives 59.
    val mins = ((expiresAt - now) / 60000).coerceAtLeast(0)
    // Below one hour, 0 minutes is shown as "noch 1 Min.", so an expiring item never reads zero.
    if (mins < 60) return "noch ${mins.coerceAtLeast(1)} Min."
    val hours = mins / 60
    // Hours and days are both truncated. 90 minutes reads "noch 1 Std.", 47 hours stays in hours,
    // and both 48 and 71 hours read "noch 2 Tage".
    return if (hours < 48) "noch $hours Std." else "noch ${hours / 24} Tage"
}
