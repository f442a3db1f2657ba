package de.obsavel.savechat.ui.settings

import android.content.Context
import java.io.File

/**
 * The default clear recursively deletes every file or directory returned by files. purge, when
 * set, empties a cache that writes into those files before they are deleted.
 */
data class CacheArea(val title: String, val subtitle: String, val icon: Int, val files: (Context) -> List<File>,
	val purge: ((Context) -> Unit)? = null,
	val clear: (Context) -> Unit = { c -> files(c).forEach { it.deleteRecursively() } })
