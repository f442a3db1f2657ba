/*
 * Checks that the Application Robolectric builds from the manifest is SaveChatApp, and that once
 * it has started, each listed service of ServiceLocator is set and the channels for messages and
 * for calls exist.
 */
package de.obsavel.savechat

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.notify.ChatNotifications
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric creates SaveChatApp from the manifest; its onCreate builds every part and the channels. */
@RunWith(RobolectricTestRunner::class)
class SaveChatStartTest {
    @Test
    fun startBuildsEveryPartAndTheNotificationChannels() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertTrue(app is SaveChatApp)
        with(ServiceLocator) {
            // Inside with(ServiceLocator) each name reads ServiceLocator's property, and
            // assertNotNull checks them one by one.
            listOf(prefs, cache, api, socket, auth, friends, chats, backup, restore, updates, mediaSaver,
                stories, events, announcements, calls, groupCalls).forEach(::assertNotNull)
        }
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // Only these two channel ids are required; containsAll allows more channels.
        assertTrue(channels.containsAll(listOf(ChatNotifications.CHANNEL_MESSAGES, ChatNotifications.CHANNEL_CALLS)))
    }
}
