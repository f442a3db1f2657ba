package de.obsavel.savechat.data.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The device's last known location: the newest fix of the enabled providers, or null when there is
 * none. Needs the location permission (a missing one throws SecurityException).
 */
@SuppressLint("MissingPermission")
suspend fun currentLocation(context: Context): Location? {
    val lm = context.getSystemService(LocationManager::class.java) ?: return null
    return lm.getProviders(true)
        .mapNotNull { lm.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
}
