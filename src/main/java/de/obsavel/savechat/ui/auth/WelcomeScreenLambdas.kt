package de.obsavel.savechat.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Kompilat-Lambdas aus WelcomeScreen (Top-Level)
internal val alreadyHaveAccountButtonContent: @Composable RowScope.() -> Unit = {
    Text("Ich habe schon einen Account", style = MaterialTheme.typography.labelLarge)
}
