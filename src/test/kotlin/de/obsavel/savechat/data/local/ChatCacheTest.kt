/*
 * Checks that ChatCache gives a new instance back the conversations and messages an earlier
 * instance saved. It also checks that upsertMessage inserts by time and replaces by id, and that
 * clear empties both lists.
 */
package de.obsavel.savechat.data.local

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatCacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every test message belongs to conversation "c/1" and sender "u1". The text defaults to the
     * id, so an edited copy differs only in its text.
     */
    private fun msg(id: String, at: Long, text: String = id) = Message(id, "c/1", "u1", text, at)

    @Test
    fun givesBackWhatWasSavedAndUpsertsByIdInTimeOrder() {
        val conv = Conversation("c/1", User("u2", "ben", "Ben"), lastMessage = msg("m2", 20), unreadCount = 3)
        ChatCache(context).apply {
            saveConversations(listOf(conv))
            saveMessages("c/1", listOf(msg("m1", 10), msg("m3", 30)))
            upsertMessage(msg("m2", 20))
            // Same id as the stored m1, so it replaces that entry instead of adding a second one.
            upsertMessage(msg("m1", 10, "bearbeitet"))
        }
        val again = ChatCache(context)
        assertEquals(listOf(conv), again.loadConversations())
        assertEquals(listOf(msg("m1", 10, "bearbeitet"), msg("m2", 20), msg("m3", 30)), again.loadMessages("c/1"))
        // A conversation with nothing saved yields an empty list rather than null.
        assertEquals(emptyList<Message>(), again.loadMessages("other"))

        again.clear()
        assertEquals(emptyList<Conversation>(), again.loadConversations())
        assertEquals(emptyList<Message>(), again.loadMessages("c/1"))
    }
}
