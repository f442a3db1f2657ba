package de.obsavel.savechat.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.notify.ChatNotifications
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Home-Screen-Widget: Gesamtzahl ungelesener Nachrichten und die vier neuesten Chats mit Bild,
 * Name, Vorschau und Zähler. Ein Tipp auf eine Zeile öffnet den Chat, sonst die App.
 */
object ChatsWidget {

    private class Row(val root: Int, val avatar: Int, val name: Int, val preview: Int, val badge: Int)

    private val rows = listOf(
        Row(R.id.row1, R.id.avatar1, R.id.name1, R.id.preview1, R.id.badge1),
        Row(R.id.row2, R.id.avatar2, R.id.name2, R.id.preview2, R.id.badge2),
        Row(R.id.row3, R.id.avatar3, R.id.name3, R.id.preview3, R.id.badge3),
        Row(R.id.row4, R.id.avatar4, R.id.name4, R.id.preview4, R.id.badge4),
    )

    /** Zeichnet das Widget bei jeder Änderung der Chatliste neu, solange die App läuft. */
    fun watch(context: Context) {
        val app = context.applicationContext
        // IO, because avatars are loaded over the network.
        ServiceLocator.appScope.launch(Dispatchers.IO) {
            ServiceLocator.chats.conversations.collect { draw(app, it) }
        }
    }

    /** Zeichnet das Widget einmal mit der aktuellen Chatliste (z. B. wenn es platziert wird). */
    fun update(context: Context) {
        val app = context.applicationContext
        ServiceLocator.appScope.launch(Dispatchers.IO) { draw(app, ServiceLocator.chats.conversations.value) }
    }

    private fun draw(context: Context, conversations: List<Conversation>) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, ChatsWidgetProvider::class.java))
        // Without a placed widget there is nothing to draw.
        if (ids.isEmpty()) return
        val newest = conversations.filterNot { it.archived }
            .sortedByDescending { it.lastMessage?.sentAt ?: 0L }
            .take(rows.size)
        val unread = conversations.sumOf { it.unreadCount }
        val views = RemoteViews(context.packageName, R.layout.widget_chats)
        views.setTextViewText(R.id.widget_total, if (unread > 0) "$unread ungelesen" else "")
        views.setTextViewText(R.id.widget_empty, "Keine Chats")
        views.setViewVisibility(R.id.widget_empty, if (newest.isEmpty()) View.VISIBLE else View.GONE)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            views.setOnClickPendingIntent(R.id.widget_root, pending(context, 0, it))
        }
        rows.forEachIndexed { i, row ->
            val conv = newest.getOrNull(i)
            views.setViewVisibility(row.root, if (conv == null) View.GONE else View.VISIBLE)
            if (conv == null) return@forEachIndexed
            val last = conv.lastMessage
            views.setTextViewText(row.name, conv.peer.displayName)
            views.setTextViewText(row.preview,
                last?.let { ChatNotifications.previewText(it.kind, it.text, it.viewOnce, it.mediaName) }.orEmpty())
            views.setTextViewText(row.badge, conv.unreadCount.toString())
            views.setViewVisibility(row.badge, if (conv.unreadCount > 0) View.VISIBLE else View.GONE)
            val avatar = ServiceLocator.api.mediaUrl(conv.peer.avatarUrl)?.let { ChatNotifications.loadAvatar(it) }
            if (avatar != null) views.setImageViewBitmap(row.avatar, avatar)
            else views.setImageViewResource(row.avatar, R.drawable.ic_person)
            // The chat's deep link, which MainActivity opens.
            val open = Intent(Intent.ACTION_VIEW, Uri.parse("savechat://chat/${conv.id}"))
                .setPackage(context.packageName)
            views.setOnClickPendingIntent(row.root, pending(context, conv.id.hashCode(), open))
        }
        manager.updateAppWidget(ids, views)
    }

    private fun pending(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

/** Das im Manifest eingetragene Widget; das System fordert hier das erste Zeichnen an. */
class ChatsWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        ChatsWidget.update(context)
    }
}
