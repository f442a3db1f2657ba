package de.obsavel.savechat.notify

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.R

/**
 * Konversations-Verknüpfungen, die zu den Chat-Benachrichtigungen gehören.
 */
object ConversationShortcuts {

    /** Was [push] für eine Konversation angelegt hat. */
    data class Known(val userId: String, val name: String, val avatar: Bitmap?)

    /** Zuletzt eingetragener Stand je Konversation, als Quelle der [known]-Antwort. */
    private val cache = mutableMapOf<String, Known>()

    /** Das, was zuletzt über [conversationId] bekannt wurde. */
    fun known(conversationId: String): Known? = cache[conversationId]

    /** Trägt die Konversation ein. Ohne [avatar] wird das Chat-Symbol verwendet. */
    fun push(context: Context, conversationId: String, userId: String, name: String, avatar: Bitmap?) {
        // The cache entry is stored before the system call, so known() returns it even when the
        // push fails. A later push for the same id overwrites it.
        cache[conversationId] = Known(userId, name, avatar)
        // Adaptive bitmaps are masked by the launcher, so the avatar's outer edges may be cut off.
        val icon = avatar?.let { IconCompat.createWithAdaptiveBitmap(it) }
            ?: IconCompat.createWithResource(context, R.drawable.ic_chat)
        val person = Person.Builder().setName(name).setKey(userId).setIcon(icon).build()
        // The conversationId serves as both shortcut id and locus id, so pushing the same id again
        // replaces the existing shortcut.
        val shortcut = ShortcutInfoCompat.Builder(context, conversationId)
            .setShortLabel(name)
            .setLongLabel(name)
            .setIcon(icon)
            .setPerson(person)
            .setLocusId(LocusIdCompat(conversationId))
            .setLongLived(true)
            .setCategories(setOf("android.shortcut.conversation"))
            // Der Intent öffnet den Chat in MainActivity und reicht die conversationId mit.
            .setIntent(
                Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    // The conversationId is carried both in the URI path and as an extra.
                    data = Uri.parse("savechat://chat/$conversationId")
                    putExtra("conversationId", conversationId)
                },
            )
            .build()
        // Fehler des Systemdienstes werden ignoriert.
        runCatching { ShortcutManagerCompat.pushDynamicShortcut(context, shortcut) }
    }

    /** Entfernt alle eingetragenen Konversationen. */
    fun removeAll(context: Context) {
        // The cache is emptied even if the system removal fails.
        cache.clear()
        // Fehler des Systemdienstes werden ignoriert.
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(context) }
    }
}
