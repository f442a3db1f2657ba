/*
 * Holds three composable lambdas that draw white back, share and save icons with German content
 * descriptions. Callers can pass the same lambda instance to any icon slot instead of building a
 * new one each time.
 */
package de.obsavel.savechat.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import de.obsavel.savechat.R

/** Weiße Icon-Inhalte für die Schaltflächen des Bildbetrachters. */
object ImageViewerScreenSingletons {
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zur\u00fcck", tint = Color.White)
    }
    @JvmField
    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = "Teilen", tint = Color.White)
    }
    /**
     * The save icon uses an app drawable resource, not the Material icon set.
     */
    @JvmField
    val saveIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_archive), contentDescription = "Speichern", tint = Color.White)
    }
}
