/*
 * Provides the app's styled primary button and text field, both full width and coloured from
 * SaveChatTheme. The button swaps its label for a spinner while loading. The text field accepts
 * alternate parameter names whose defaults come from the primary ones. Only password, supporting,
 * error and errorText are actually read, so whichever alias a caller sets takes effect.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Gefüllter Hauptknopf in Akzentfarbe; während loading dreht sich ein Kreis statt des Texts. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The button is disabled while loading, so repeated taps during a running action trigger
    // nothing. Its fixed 54 dp height keeps the size the same when the 22 dp spinner replaces the
    // text.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(54.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SaveChatTheme.colors.accent, contentColor = Color.White),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}

/**
 * Eingabefeld der App. Manche Aufrufer nennen Teile anders (password, supporting, error,
 * errorText); errorText ersetzt dann den Hilfetext.
 */
@Composable
fun SaveChatTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isPassword: Boolean = false,
    password: Boolean = isPassword,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    supportingText: String? = null,
    supporting: String? = supportingText,
    isError: Boolean = false,
    error: Boolean = isError,
    errorText: String? = null,
) {
    val c = SaveChatTheme.colors
    // errorText wins over the helper text but does not turn on the error state by itself; error or
    // isError must be set for the red styling.
    val help = errorText ?: supporting
    // If isPassword and password are both passed, password wins, because isPassword only serves as
    // its default. Masking changes only how the text is displayed, not the keyboard type, which
    // comes from keyboardOptions.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = c.textSecondary) } },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        supportingText = help?.let { { Text(it) } },
        isError = error,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c.textPrimary,
            unfocusedTextColor = c.textPrimary,
            focusedContainerColor = c.surface,
            unfocusedContainerColor = c.surface,
            focusedBorderColor = c.accent,
            unfocusedBorderColor = c.outline,
            focusedLabelColor = c.accent,
            unfocusedLabelColor = c.textSecondary,
            cursorColor = c.accent,
        ),
    )
}
