/*
 * Renders a confirmation dialog inside a Compose Dialog. It can show a circular icon badge, a
 * centered title, a subtitle and scrollable content above a full-width confirm button, with a text
 * dismiss button below it. The function first resolves its many alias parameters into one value
 * per part, and the layout then reads only those resolved values. One tint is shared by the icon,
 * its gradient badge and the confirm button, and it is either the theme accent or the error color.
 * Loading, enabled and visibility all come from the caller on each recomposition; the only state
 * kept here is the content's scroll position.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import de.obsavel.savechat.ui.theme.SaveChatTheme

/**
 * Each optional part is emitted only when non-null, together with the spacer above it, so an
 * absent part leaves no extra gap.
 *
 * Screens name the same parts in several ways; each group below is one part, and the first value
 * set wins: the text under the title (subtitle, message, text, body, summary), the confirm label
 * (confirmText, confirmLabel, confirm), the second button's label (dismissText, dismissLabel,
 * cancelText, dismiss) and action (onDismissClick, onDismissAction, onDismissButton, onCancel;
 * otherwise onDismiss), the spinner (confirmLoading, loading, busy, isLoading, showProgress), the
 * icon (icon as Painter or ImageVector, iconVector, leadingIcon) and the content (content,
 * optionContent). isError tints like destructive; dismissible = false is dismissOnOutsideTouch.
 */
@Composable
fun SaveChatDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String? = null,
    modifier: Modifier = Modifier,
    icon: Any? = null,
    iconVector: ImageVector? = null,
    subtitle: String? = null,
    confirmEnabled: Boolean = true,
    confirmLoading: Boolean = false,
    destructive: Boolean = false,
    dismissText: String? = null,
    onDismissClick: (() -> Unit)? = null,
    dismissOnOutsideTouch: Boolean = true,
    message: String? = null,
    text: String? = null,
    body: String? = null,
    summary: String? = null,
    confirmLabel: String? = null,
    confirm: String? = null,
    confirmIcon: ImageVector? = null,
    dismissLabel: String? = null,
    cancelText: String? = null,
    dismiss: String? = null,
    onDismissAction: (() -> Unit)? = null,
    onDismissButton: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    showDismiss: Boolean = true,
    dismissible: Boolean = dismissOnOutsideTouch,
    enabled: Boolean = confirmEnabled,
    loading: Boolean = confirmLoading,
    busy: Boolean = loading,
    isLoading: Boolean = busy,
    showProgress: Boolean = isLoading,
    isError: Boolean = destructive,
    leadingIcon: Painter? = null,
    optionContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = optionContent,
) {
    // A Painter passed as icon takes precedence over leadingIcon. An icon that is neither a
    // Painter nor an ImageVector fails both casts, so nothing is drawn unless leadingIcon or
    // iconVector is set.
    val iconPainter = icon as? Painter ?: leadingIcon
    val iconImage = icon as? ImageVector ?: iconVector
    val subtitleText = subtitle ?: message ?: text ?: body ?: summary
    // With showDismiss = false the button is hidden even when a label is set. With showDismiss =
    // true but no label under any alias, there is no button either, because whether this value is
    // null decides if the button appears.
    val dismissButtonText = (dismissText ?: dismissLabel ?: cancelText ?: dismiss)?.takeIf { showDismiss }
    // This may stay null, and the dismiss button then falls back to onDismiss when tapped.
    val onDismissButtonClick = onDismissClick ?: onDismissAction ?: onDismissButton ?: onCancel
    val colors = SaveChatTheme.colors
    // isError defaults to destructive, so passing only destructive = true turns the badge, the
    // icon and the confirm button to the error color. An explicit isError overrides that default.
    val iconTint = if (isError) MaterialTheme.colorScheme.error else colors.accent
    // dismissible (dismissOnOutsideTouch) controls both outside taps and back press, so false leaves the buttons
    // as the only way to close the dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible),
    ) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(colors.surface)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (iconPainter != null || iconImage != null) {
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    iconTint.copy(alpha = 0.28f),
                                    iconTint.copy(alpha = 0.12f),
                                ),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // If both a Painter (from icon or leadingIcon) and an ImageVector (from
                    // iconVector) are available, the Painter is drawn and the vector is not used.
                    if (iconPainter != null) {
                        Icon(painter = iconPainter, contentDescription = null, modifier = Modifier.size(26.dp), tint = iconTint)
                    } else {
                        // iconImage is non-null in this branch: the outer check requires one of
                        // the two icons, and this branch runs only when iconPainter is null.
                        Icon(
                            imageVector = iconImage!!,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = iconTint,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            Text(
                text = title,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )

            if (subtitleText != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = subtitleText,
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            if (content != null) {
                Spacer(Modifier.height(18.dp))
                // The 320 dp height cap, with scrolling inside it, keeps long content from pushing
                // the buttons out of the dialog. Items here align to the start, while the rest of
                // the dialog is centered.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) { content() }
            }

            // This gap before the confirm button is always present, whether or not any optional
            // part above was shown.
            Spacer(Modifier.height(22.dp))

            // The button is disabled while the spinner shows, so onConfirm is not called by taps
            // during loading. The loading flags form a chain of defaults: showProgress defaults to
            // isLoading, which defaults to busy, then loading, then confirmLoading. The value
            // nearest showProgress that is passed explicitly wins; for example, confirmLoading =
            // true with loading = false gives showProgress = false.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = enabled && !showProgress,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = iconTint,
                    contentColor = Color.White,
                ),
            ) {
                // The spinner replaces the icon and label entirely, so the button keeps its 50 dp
                // height but shows no text while loading.
                if (showProgress) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    if (confirmIcon != null) {
                        Icon(confirmIcon, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    // The label is chosen in the order confirmLabel, then confirm, then
                    // confirmText, and reads OK when none is set. For example, confirmText =
                    // "Save" with confirm = "Send" shows Send.
                    Text(text = confirmLabel ?: confirm ?: confirmText ?: "OK", style = MaterialTheme.typography.labelLarge)
                }
            }

            if (dismissButtonText != null) {
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = { (onDismissButtonClick ?: onDismiss)() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                ) {
                    // The label uses the secondary text color, so it stands back from the tinted
                    // confirm button above it.
                    Text(text = dismissButtonText, color = colors.textSecondary)
                }
            }
        }
    }
}
