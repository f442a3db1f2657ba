/*
 * Starts the app's shared services once at process start, in a fixed order: the service locator,
 * then the app lock, notification channels, background notifications, the telecom bridge, the poll
 * store and the widget watcher.
 */
package de.obsavel.savechat

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.TelecomBridge
import de.obsavel.savechat.notify.BackgroundNotifications
import de.obsavel.savechat.notify.ChatNotifications
import de.obsavel.savechat.ui.chat.PollStore
import de.obsavel.savechat.ui.lock.AppLock
import de.obsavel.savechat.widget.ChatsWidget

class SaveChatApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        AppLock.init(this)
        // Channels are set up before background notifications start.
        createNotificationChannels()
        BackgroundNotifications.start(this)
        // runCatching absorbs any exception from the telecom bridge, so onCreate continues and the
        // poll store and widget still start.
        runCatching { TelecomBridge.start(this) }
        PollStore.start()
        // Home-Screen-Chat-Widget live halten.
        ChatsWidget.watch(this)
    }

    private fun createNotificationChannels() {
        ChatNotifications.createChannels(this)
        // Alten Verbindungs-Channel beim Start entfernen.
        val manager = getSystemService(NotificationManager::class.java)
        // Runs on every launch, after the current channels are created.
        manager.deleteNotificationChannel("savechat_connection")
    }

}
