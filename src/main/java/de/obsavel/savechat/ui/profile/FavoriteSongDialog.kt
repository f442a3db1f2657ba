package de.obsavel.savechat.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the Material 3 button content slot, so these lambdas can be passed
 * as button content.
 */
internal val favoriteSongSaveLabel: @Composable RowScope.() -> Unit = { Text("Speichern") }

internal val favoriteSongCancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen") }

internal val favoriteSongTitle: @Composable () -> Unit = { Text("Lieblingssong") }

internal val favoriteSongSpotifyTitle: @Composable () -> Unit = { Text("Spotify-Songlink") }

/**
 * A placeholder showing the expected link form.
 */
internal val favoriteSongSpotifyHint: @Composable () -> Unit =
    { Text("https://open.spotify.com/track/…") }

internal val favoriteSongRemoveLabel: @Composable RowScope.() -> Unit = { Text("Song entfernen") }
