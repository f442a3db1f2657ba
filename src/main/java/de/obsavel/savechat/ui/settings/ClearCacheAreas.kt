package de.obsavel.savechat.ui.settings

import android.content.Context

/**
 * Leert Caches. Fehler einzelner Gruppen werden ignoriert.
 *
 * @param index null leert alle Gruppen, sonst nur [CACHE_AREAS][index].
 */
suspend fun clearCacheAreas(index: Int?, context: Context) {
    // An index outside CACHE_AREAS throws here, before any group is cleared.
    val groups = if (index == null) CACHE_AREAS else listOf(CACHE_AREAS[index])
    for (g in groups) runCatching { g.clear(context) }
}
