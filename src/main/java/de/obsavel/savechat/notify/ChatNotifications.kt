/*
 * Posts the app's chat notifications. showMessage drops duplicate message ids and loads avatar and
 * attachment images on an IO coroutine. Then, on the main thread, it appends the message to the
 * chat's history, stores the chat's Meta and calls publish. publish rebuilds that chat's whole
 * MessagingStyle notification from history and metas, then publishSummary rebuilds or cancels the
 * group summary from the same two maps. Reply and mark-read actions broadcast to
 * NotificationActionReceiver with the conversation id, and appendOwnReply reposts the chat
 * silently. The remaining show methods post standalone notifications whose ids come from key
 * hashes raised to fixed floors.
 */
package de.obsavel.savechat.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Eigene Darstellung der Chat-Meldungen auf dem Android-Standardmodell: pro
 * Chat eine MessagingStyle-Meldung mit eigenem Absender, Verlauf der letzten
 * Meldungen, Antworten- und Gelesen-Aktion, Avataren und Gruppen-Zusammenfassung.
 */
object ChatNotifications {

    /**
     * Channel ids passed to every builder here; createChannels registers both, and on API 26 and
     * later a notification on a channel that was never created is not shown.
     */
    const val CHANNEL_MESSAGES = "savechat_messages"
    const val CHANNEL_CALLS = "savechat_calls"

    /**
     * Set as the broadcast action by action(); EXTRA_CONVERSATION carries the chat id in both
     * those broadcasts and the openChat intents.
     */
    const val ACTION_REPLY = "de.obsavel.savechat.REPLY"
    const val ACTION_MARK_READ = "de.obsavel.savechat.MARK_READ"
    const val KEY_REPLY_TEXT = "reply_text"
    const val EXTRA_CONVERSATION = "conversationId"
    /**
     * Fixed id exported for call notifications; it lies below every id floor used in this object
     * (10, 1000, 5000 and up).
     */
    const val CALL_ID = 3

    /**
     * Shared by every chat notification and the summary, so the system bundles them under the
     * summary.
     */
    private const val GROUP = "de.obsavel.savechat.MESSAGES"
    private const val SUMMARY_ID = 1000
    private const val ACCENT = 0xFF2E7DFF.toInt()
    private const val TAG = "ChatNotifications"
    /**
     * SupervisorJob keeps one failing image load from cancelling the other launched jobs; IO suits
     * the blocking network reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Letzte Meldungen je Chat (höchstens sieben).
    internal val history = mutableMapOf<String, MutableList<Entry>>()
    /**
     * Message ids already shown, kept in insertion order so the oldest can be evicted first. Its
     * monitor also guards appends to history.
     */
    private val shownIds = LinkedHashSet<String>()
    /**
     * The default LruCache sizeOf counts entries, so this holds at most 24 bitmaps keyed by URL,
     * whatever their size.
     */
    private val avatars = android.util.LruCache<String, Bitmap>(24)
    // Titel, Bild und Schlüssel je Chat für den Aufbau der Meldungen.
    internal val metas = mutableMapOf<String, Meta>()

    /**
     * For group chats keyId is the conversation id; for direct chats it is the sender id.
     * personFor uses it as the fallback person key.
     */
    internal data class Meta(
        val title: String,
        val avatar: Bitmap?,
        val isGroup: Boolean,
        val keyId: String
    )

    /**
     * fromMe entries get no Person in publish, so MessagingStyle shows them as the "me" user;
     * empty senderId and senderName make personFor fall back to the chat's Meta.
     */
    data class Entry(
        val text: String,
        val sentAt: Long,
        val fromMe: Boolean,
        val senderId: String = "",
        val senderName: String = "",
        val avatar: Bitmap? = null,
        val image: android.net.Uri? = null
    )

    /**
     * abs(Int.MIN_VALUE) stays negative, so that hash maps to 0 first; the floor then lifts 0..9
     * to 10. Example: hash -7 → 7 → 10; hash -123456 → 123456.
     */
    private fun notificationId(conversationId: String) =
        (conversationId.hashCode().let { if (it == Int.MIN_VALUE) 0 else kotlin.math.abs(it) }).coerceAtLeast(10)

    fun showMessage(
        context: Context,
        conversationId: String,
        messageId: String?,
        senderId: String,
        senderName: String,
        avatarUrl: String?,
        text: String,
        sentAt: Long,
        groupTitle: String? = null,
        groupAvatarUrl: String? = null,
        imageUrl: String? = null
    ) {
        // Nicht stören: keine Meldungen anzeigen.
        val own = de.obsavel.savechat.core.ServiceLocator.auth.currentUser.value
        // Returns before deduplication, so a message dropped under do-not-disturb is not recorded
        // and would show if delivered again.
        if (own?.dnd == true) return
        synchronized(shownIds) {
            // add returns false for an id already present; a null messageId is never deduplicated.
            if (messageId != null && !shownIds.add(messageId)) return
            // Trims the set to 200 ids; first() is the oldest insertion, so 201 ids lose the
            // earliest one.
            while (shownIds.size > 200) shownIds.remove(shownIds.first())
        }
        // Bilder im Hintergrund laden, die Meldung auf dem Hauptthread bauen.
        scope.launch {
            // Blank URLs are skipped; a failed load yields null and the message shows without that
            // avatar.
            val avatar = avatarUrl?.takeIf { it.isNotBlank() }?.let { loadAvatar(it) }
            val groupAvatar = groupAvatarUrl?.takeIf { it.isNotBlank() }?.let { loadAvatar(it) }
            // Without a message id, the send time names the cached image file.
            val image = imageUrl?.let { loadImage(context, it, messageId ?: sentAt.toString()) }
            // History changes, shortcut push and posting all run on the main thread after the
            // images are ready.
            withContext(Dispatchers.Main) {
                synchronized(shownIds) {
                    val list = history.getOrPut(conversationId) { mutableListOf() }
                    list.add(Entry(text, sentAt, false, senderId, senderName, avatar, image))
                    // Keeps the last seven entries; an eighth message drops index 0.
                    while (list.size > 7) list.removeAt(0)
                }
                // Rewritten on every message, so in a direct chat the latest sender name and
                // avatar become the title and large icon.
                val meta = if (groupTitle != null) Meta(groupTitle, groupAvatar, true, conversationId)
                else Meta(senderName, avatar, false, senderId)
                metas[conversationId] = meta
                // Passes conversationId as the shortcut id, the same value publish later sets with
                // setShortcutId and LocusId.
                de.obsavel.savechat.notify.ConversationShortcuts.push(context, conversationId, meta.keyId, meta.title, meta.avatar)
                publish(context, conversationId)
            }
        }
    }

    /**
     * Standalone notification: not grouped, not stored in history, and unaffected by clear.
     */
    fun showAnnouncement(context: Context, id: String, title: String, text: String) {
            val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_chat)
                .setColor(ACCENT)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(openChat(context))
            // abs of the hash with a floor of 5000. Example: hash -42 → 42 → 5000.
            val nid = (kotlin.math.abs(id.hashCode())).coerceAtLeast(5000)
            // Any exception from posting is swallowed, so callers see no failure.
            runCatching { NotificationManagerCompat.from(context).notify(nid, builder.build()) }
        }

    fun appendOwnReply(context: Context, conversationId: String, text: String) {
        // Only chats that already have history get the reply; otherwise nothing is posted.
        history[conversationId]?.add(Entry(text, System.currentTimeMillis(), true)) ?: return
        // silent = true stops the user's own reply from sounding or vibrating.
        publish(context, conversationId, true)
    }

    // Meldung eines Chats entfernen und die Sammelmeldung anpassen.
    fun clear(context: Context, conversationId: String) {
        // Removed first so publishSummary counts only the chats that remain; metas is left as is.
        history.remove(conversationId)
        runCatching {
            NotificationManagerCompat.from(context).cancel(notificationId(conversationId))
            // With no chats left the summary is cancelled directly; otherwise publishSummary
            // recounts and cancels it itself below two chats.
            if (history.isEmpty()) NotificationManagerCompat.from(context).cancel(SUMMARY_ID)
            else publishSummary(context)
        }
    }

    // Alle Meldungen entfernen.
    fun clearAll(context: Context) {
        history.clear()
        // cancelAll also removes announcements, reminders and event notifications posted by this
        // app.
        runCatching { NotificationManagerCompat.from(context).cancelAll() }
    }

    /** Baut die MessagingStyle-Meldung eines Chats aus seinem Verlauf. */
    private fun publish(context: Context, conversationId: String, silent: Boolean = false) {
        val entries = history[conversationId].orEmpty()
        if (entries.isEmpty()) return
        // Without a Meta for the chat nothing is posted; showMessage is where Meta is set.
        val meta = metas[conversationId] ?: return
        val me = Person.Builder()
            .setName("Du").setKey("me").build()
        // Filled by personFor so each sender becomes one Person per publish, even across several
        // entries.
        val people = mutableMapOf<String, Person>()
        // Only group chats get a conversation title and the group flag; direct chats rely on the
        // sender Person.
        val style = NotificationCompat.MessagingStyle(me).apply<NotificationCompat.MessagingStyle> {
            if (meta.isGroup) {
                conversationTitle = meta.title
                setGroupConversation(true)
            }
            entries.forEach { entry ->
                val msg = NotificationCompat.MessagingStyle.Message(
                    entry.text, entry.sentAt,
                    if (entry.fromMe) null else personFor(people, meta, entry)
                )
                // Bild direkt in der Meldung: das Android-Modell zeigt den Anhang.
                entry.image?.let { msg.setData("image/jpeg", it) }
                addMessage(msg)
            }
        }
        // Badge count covers incoming entries only. Example: five entries with two own replies
        // gives 3.
        val incoming = entries.count { !it.fromMe }
        val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_chat)
            .setColor(ACCENT)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setGroup(GROUP)
            .setNumber(incoming)
            .setWhen(entries.last().sentAt)
            .setShowWhen(true)
            .setShortcutId(conversationId)
            .setLocusId(androidx.core.content.LocusIdCompat(conversationId))
            .setContentIntent(openChat(context, conversationId))
            .setDeleteIntent(action(context, ACTION_MARK_READ, conversationId, false))
            .addAction(replyAction(context, conversationId))
            .addAction(markReadAction(context, conversationId))
        // Each distinct sender is attached to the notification as a Person.
        people.values.forEach { builder.addPerson(it) }
        // The chat's Meta avatar becomes a circular large icon.
        meta.avatar?.let { builder.setLargeIcon(circleCrop(it)) }
        // Reposting the same id with more than one entry does not re-alert; only the first message
        // of a chat, while no notification for it is showing, alerts.
        if (silent || entries.size > 1) builder.setOnlyAlertOnce(true)
        if (silent) builder.setSilent(true)
        // The summary is rebuilt after every chat post; any failure in either post is logged
        // rather than thrown.
        runCatching {
            val manager = NotificationManagerCompat.from(context)
            manager.notify(notificationId(conversationId), builder.build())
            publishSummary(context)
        }.onFailure { android.util.Log.w(TAG, "Meldung nicht angezeigt", it) }
    }

    /**
     * Builds or reuses the Person for an entry's sender.
     */
    private fun personFor(cache: MutableMap<String, Person>, meta: Meta, entry: Entry): Person {
        // Eine Person je Absender; ohne Absenderangaben steht der Chat selbst dafür.
        val key = entry.senderId.ifBlank { meta.keyId }
        // A sender seen earlier in this publish reuses its Person.
        cache[key]?.let { return it }
        val name = entry.senderName.ifBlank { meta.title }
        // Uses the sender's own avatar; only in direct chats does it fall back to the chat avatar,
        // so group senders without one get no icon.
        val icon = (entry.avatar ?: if (!meta.isGroup) meta.avatar else null)?.let {
            IconCompat.createWithBitmap(circleCrop(it))
        }
        val person = Person.Builder().setName(name).setKey(key).setImportant(true)
            .apply { if (icon != null) setIcon(icon) }.build()
        cache[key] = person
        return person
    }

    /** Sammelmeldung, sobald mindestens zwei Chats Meldungen haben. */
    private fun publishSummary(context: Context) {
        // Fewer than two chats means no summary, and any earlier one is removed.
        if (history.size < 2) {
            runCatching { NotificationManagerCompat.from(context).cancel(SUMMARY_ID) }
            return
        }
        // Incoming entries across all chats. Example: chats with 3 and 2 incoming give 5.
        val total = history.values.sumOf { it.count { entry -> !entry.fromMe } }
        val inbox = NotificationCompat.InboxStyle()
            .setBigContentTitle("$total Nachrichten aus ${history.size} Chats")
            .setSummaryText("SentChat")
        history.forEach { (conversationId, entries) ->
            val last = entries.lastOrNull { !it.fromMe } ?: return@forEach
            val title = metas[conversationId]?.title ?: last.senderName
            // Group lines name both chat and sender, as in "title · sender"; direct lines name
            // only the chat.
            val who = if (metas[conversationId]?.isGroup == true) "$title · ${last.senderName}" else title
            inbox.addLine("$who: ${last.text}")
        }
        val summary = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_chat)
            .setColor(ACCENT)
            .setContentTitle("$total neue Nachrichten")
            .setContentText("aus ${history.size} Chats")
            .setStyle(inbox)
            .setNumber(total)
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setSilent(true)
            .setContentIntent(openChat(context))
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(SUMMARY_ID, summary) }
    }

    /** Bild laden, verkleinert im Cache ablegen und der Systemoberfläche als FileProvider-Uri freigeben. */
    internal fun loadImage(context: Context, url: String, key: String): android.net.Uri? = runCatching {
        // All images live in the cache directory "notif", created on first use.
        val dir = java.io.File(context.cacheDir, "notif").apply { mkdirs() }
        // Bilder älter als einen Tag räumen, damit der Zwischenspeicher nicht wächst.
        dir.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 86_400_000L }?.forEach { it.delete() }
        // The whole image is read into memory, since both decode passes below need the bytes.
        val bytes = java.net.URL(url).openStream().use { it.readBytes() }
        // The first pass reads only the dimensions, which inSampleSize is chosen from.
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Doubles the sample until the longer side fits 1280. Example: 4000x3000 → 4000, 2000,
        // then 1000 at sample 4.
        while (maxOf(opts.outWidth, opts.outHeight) / sample > 1280) sample *= 2
        val bmp = android.graphics.BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return@runCatching null
        // The name comes from the key hash, so the same key overwrites the same file.
        val file = java.io.File(dir, "img_${kotlin.math.abs(key.hashCode())}.jpg")
        file.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, it) }
        // Content URI under authority "<packageName>.fileprovider", for display by another
        // process.
        val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // System UI gets read access so it can render the attachment inside the notification.
        context.grantUriPermission("com.android.systemui", uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        uri
    }.onFailure { android.util.Log.w(TAG, "Bild für Meldung nicht geladen", it) }.getOrNull()

    /**
     * The reply button takes inline text under KEY_REPLY_TEXT and sends it to the receiver without
     * opening an activity.
     */
    private fun replyAction(context: Context, conversationId: String): NotificationCompat.Action {
        val input = RemoteInput.Builder(KEY_REPLY_TEXT).setLabel("Antworten").build()
        return NotificationCompat.Action.Builder(
            IconCompat.createWithResource(context, R.drawable.ic_chat),
            "Antworten",
            action(context, ACTION_REPLY, conversationId, true)
        )
            .addRemoteInput(input)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setAllowGeneratedReplies(true)
            .setShowsUserInterface(false)
            .build()
    }

    private fun markReadAction(context: Context, conversationId: String): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(
            IconCompat.createWithResource(context, R.drawable.ic_chat),
            "Als gelesen markieren",
            action(context, ACTION_MARK_READ, conversationId, false)
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()
    }

    /**
     * PendingIntent that broadcasts an action for one chat.
     */
    private fun action(context: Context, what: String, conversationId: String, mutable: Boolean): PendingIntent {
        // Only the reply intent is mutable, so the system can fill in the RemoteInput
        // text.
        val mutability = if (mutable) {
            // FLAG_MUTABLE exists from API 31; before that, 0 leaves the intent mutable by
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }
        val intent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = what
            putExtra(EXTRA_CONVERSATION, conversationId)
            // The data URI makes intents differ by action and chat, so their PendingIntents stay
            // separate.
            data = android.net.Uri.parse("savechat://$what/$conversationId")
        }
        // Request code from action plus chat id; FLAG_UPDATE_CURRENT refreshes extras when one
        // already exists.
        val id = (what + conversationId).hashCode()
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutability)
    }

    private fun openChat(context: Context, conversationId: String? = null, messageId: String? = null): PendingIntent {
        // Null parts enter the string as "null", so the call with no arguments always hashes
        // "nullnull" and shares one PendingIntent.
        val id = "$conversationId$messageId".hashCode()
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // Without a conversation id the intent just brings MainActivity forward.
        if (conversationId != null) {
            intent.putExtra(EXTRA_CONVERSATION, conversationId)
            if (messageId != null) intent.putExtra("messageId", messageId)
            // Eigene Adresse je Nachricht, sonst gelten alle parallelen Intents als gleich.
            val anchor = if (messageId == null) "" else "?m=$messageId"
            intent.data = android.net.Uri.parse("savechat://chat/$conversationId$anchor")
        }
        return PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Returns a square of the shorter side with the source centred and masked to a circle.
     */
    private fun circleCrop(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The opaque circle drawn first is the mask: with SRC_IN, only source pixels over it
        // survive.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        // Negative offsets centre the source. Example: 200x100 → 100x100 output, source drawn at x
        // = -50.
        canvas.drawBitmap(source, (size - source.width) / 2f, (size - source.height) / 2f, paint)
        return output
    }

    /** Erinnerung an eine Nachricht. */
    fun showReminder(context: Context, key: String, conversationId: String, messageId: String, text: String) {
        val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_chat)
            .setColor(ACCENT)
            .setContentTitle("Erinnerung")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openChat(context, conversationId, messageId))
        runCatching { NotificationManagerCompat.from(context).notify((kotlin.math.abs(key.hashCode())).coerceAtLeast(7000), builder.build()) }
    }

    /** Einfache Meldung mit Titel und Text. */
    fun showSimple(context: Context, key: String, title: String, text: String) {
        val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_chat)
            .setColor(ACCENT)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openChat(context))
        runCatching { NotificationManagerCompat.from(context).notify((kotlin.math.abs(key.hashCode())).coerceAtLeast(8000), builder.build()) }
    }

    /** Erinnerung für einen Termin. */
    fun showEventReminder(context: Context, eventId: String, conversationId: String?, title: String, text: String) {
        val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_event)
            .setColor(ACCENT)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openChat(context, conversationId))
        runCatching { NotificationManagerCompat.from(context).notify((kotlin.math.abs(eventId.hashCode())).coerceAtLeast(6000), builder.build()) }
    }

    // Kurzer Vorschautext je Nachrichtentyp.
    fun previewText(kind: String?, text: String, viewOnce: Boolean = false, mediaName: String? = null): String {
        if (viewOnce && kind == "video") return "Video (einmal ansehen)"
        if (viewOnce) return "Foto (einmal ansehen)"
        return when (kind) {
            "image" -> "Foto" + (if (text.isBlank()) "" else ": $text")
            "video" -> "Video" + (if (text.isBlank()) "" else ": $text")
            "audio" -> "Sprachnachricht"
            "location" -> "Standort"
            "event" -> "Termin: $text"
            "poll" -> "Umfrage: $text"
            "file" -> "Datei: ${mediaName ?: "Datei"}"
            else -> text
        }
    }

    /**
     * Blocking network read, called from the IO coroutine in showMessage. Failed loads are not
     * cached, so the next message retries them.
     */
    internal fun loadAvatar(url: String): Bitmap? {
        avatars.get(url)?.let { return it }
        val bitmap = runCatching {
            java.net.URL(url).openStream().use { android.graphics.BitmapFactory.decodeStream(it) }
        }.getOrNull()
        if (bitmap != null) avatars.put(url, bitmap)
        return bitmap
    }

    /**
     * For a channel id that already exists, the system keeps the user's settings and only updates
     * name and description.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGES, "Nachrichten", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Neue Chatnachrichten"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_CALLS, "Anrufe", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Eingehende Gespräche"
                enableVibration(true)
                // Calls may break through do-not-disturb and show their content on the lock
                // screen, while messages stay private there.
                setBypassDnd(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
        )
    }
}
