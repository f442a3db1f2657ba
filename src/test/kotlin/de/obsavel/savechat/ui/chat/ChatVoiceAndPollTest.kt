/*
 * Drives the open chat screen through recording and sending a voice message, sharing a location,
 * running a poll and creating an event. Each test checks the result both on screen and in the
 * conversation's stored messages. In setUp, anna signs in and bert opens a 1:1 conversation with
 * her, so the chat exists before the screen renders. show renders ChatScreen and then waits until
 * the server's hub reports anna online, because frames the server pushes only reach the app over
 * that socket. Robolectric shadows supply the device side: permissions, a fake microphone, player
 * durations, a last known location and recorded activity starts.
 */
package de.obsavel.savechat.ui.chat

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.Poll
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.model.VoteRequest
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/** Voice messages, locations, polls and events from the open chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [ChatVoiceAndPollTest.Microphone::class])
class ChatVoiceAndPollTest {
    /** The microphone: what MediaRecorder records is a steady half-loud sound written to its output file. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Overrides MediaRecorder.start so that each recording leaves a real, non-empty file at
         * the configured output path, which the app can then review, discard or upload.
         */
        @Implementation
        public override fun start() {
            super.start()
            // The 2048 bytes come from it.toByte(), so the content runs through changing values
            // instead of being all zero.
            File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
        }

        /**
         * Every amplitude poll returns the same 16_000, so whatever level samples the app takes
         * during recording are all equal.
         */
        @Implementation
        fun getMaxAmplitude(): Int = 16_000
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule instance and
     * its own accounts.
     */
    @get:Rule val server = StandInServerRule()
    /**
     * This is a getter rather than a stored value, so it returns the application Robolectric set
     * up for the test that is currently running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var me: User
    private lateinit var bert: Peer
    private lateinit var chat: Conversation

    @Before
    fun setUp() {
        me = server.signIn("anna")
        bert = server.peer("bert")
        // Bert is the one who creates the conversation, naming anna through
        // CreateConversationRequest(me.id), so the chat already exists on the server when the
        // screen opens.
        chat = runBlocking { bert.post<CreateConversationRequest, Conversation>("/api/conversations", CreateConversationRequest(me.id)) }
    }

    /** Shows the chat once the server has the app's socket: what others do reaches it that way. */
    private fun show() {
        ComposeScreen.show { ChatScreen(conversationId = chat.id, onBack = {}) }
        // The wait checks the server's hub rather than the UI, because until anna's socket is
        // registered, events from others cannot reach the screen.
        ComposeScreen.waitUntil { server.store.tx { hub.isOnline(me.id) } }
    }

    /**
     * Reads the messages inside a store transaction and unwraps each record's m. The !! fails the
     * call if the conversation is missing.
     */
    private fun stored() = server.store.tx { convs[chat.id]!!.messages.map { it.m } }

    /** The unlabelled buttons in the row of the node showing [text], left to right. */
    private fun buttonsBeside(text: String): List<SemanticsNode> {
        // Takes the vertical bounds of the node showing text. It keeps every clickable node whose
        // centre lies within 40 px above or below that row, then sorts them by left edge, so
        // callers can destructure the buttons by position.
        val row = ComposeScreen.node(text).boundsInRoot
        return ComposeScreen.nodes()
            .filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.center.y in row.top - 40..row.bottom + 40 }
            .sortedBy { it.boundsInRoot.left }
    }

    /** The recording's running time as shown, such as "0:01". */
    private fun clock() = ComposeScreen.texts().single { Regex("\\d+:\\d\\d").matches(it) }

    private fun tap(node: SemanticsNode) {
        // Invokes the semantics OnClick action directly, because the review buttons carry no text
        // to click by. The idle call lets the screen settle before the next step.
        node.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
        ComposeScreen.idle()
    }

    @Test
    fun recordsPausesReviewsDiscardsSendsAndPlaysAVoiceMessage() {
        // RECORD_AUDIO is granted up front, so the record button starts recording instead of
        // asking for permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media player reports a 1_500 ms duration with no preparation delay, so the
        // downloaded note can start playing at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_500, 0) }
        show()
        ComposeScreen.click("Sprachnachricht aufnehmen")
        // Letting the screen run lets the recording's running time move past 0:00.
        ComposeScreen.idle(70)
        assertNotEquals("0:00", clock())
        ComposeScreen.click("Pausieren")
        assertTrue(ComposeScreen.shows("Fortsetzen"))
        // The paused time is captured, then the screen idles again. An unchanged clock afterwards
        // shows that pausing also stops the running time.
        val paused = clock()
        ComposeScreen.idle(70)
        assertEquals(paused, clock())
        ComposeScreen.click("Fortsetzen")
        ComposeScreen.idle(10)
        ComposeScreen.click("Stopp")

        // The review bar: discard, listen, send.
        val (discard, _, _) = buttonsBeside(clock())
        // The first button in the review row discards the recording. The record button must come
        // back, and the voice_out cache folder must hold no leftover file.
        tap(discard)
        ComposeScreen.waitFor("Sprachnachricht aufnehmen")
        // listFiles returns null for a missing folder, and orEmpty turns that into an empty list,
        // so a folder that was never created also passes.
        assertTrue(File(context.cacheDir, "voice_out").listFiles().orEmpty().isEmpty())

        ComposeScreen.click("Sprachnachricht aufnehmen")
        ComposeScreen.idle(70)
        ComposeScreen.click("Stopp")
        // A second recording, this time to be sent. Listen is tapped before send, so sending must
        // still work after the review copy has been played.
        val (_, listen, send) = buttonsBeside(clock())
        tap(listen)
        tap(send)
        // The upload runs asynchronously, so the test polls the server store until exactly one
        // message has arrived.
        ComposeScreen.waitUntil { stored().size == 1 }
        val voice = stored().single()
        assertEquals("audio", voice.kind)
        // Only a lower bound is checked, because the recorded time depends on how long the test
        // let the screen run.
        assertTrue(voice.mediaDurationMs >= 1_000L)
        // With the microphone's constant amplitude, the waveform is expected to have the same
        // character in all 40 positions.
        assertEquals("f".repeat(40), voice.waveform)

        // The bubble shows once the app has the chat and its sent message.
        ComposeScreen.waitFor("Abspielen")
        ComposeScreen.click("Abspielen")
        ComposeScreen.waitFor("Pause")
        // Pause takes effect once the note is downloaded and plays; a tap while it loads is ignored.
        ComposeScreen.waitUntil { File(context.cacheDir, "voice/${voice.mediaId}.m4a").exists() }
        // While playing, tapping the speed label switches it from 1× to 1,5×. The label uses a
        // decimal comma.
        ComposeScreen.click("1×")
        assertTrue(ComposeScreen.shows("1,5×"))
        ComposeScreen.click("Pause")
        ComposeScreen.waitFor("Abspielen")
    }

    @Test
    fun sendsTheLocationAndItsCardOpensTheMap() {
        // Both fine and coarse location are granted, so the app can read the last known fix
        // without a prompt.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix's time is set to now, so it carries a current timestamp. Its coordinates are
        // sent as the message text, for example 52.52 and 13.405 become "52.52,13.405".
        shadowOf(lm).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis() },
        )
        show()
        ComposeScreen.click("Anhängen")
        ComposeScreen.click("Standort senden")
        ComposeScreen.waitUntil { stored().size == 1 }
        assertEquals("location" to "52.52,13.405", stored().single().let { it.kind to it.text })
        // The map attribution text appearing shows the location card has rendered before it is
        // tapped.
        ComposeScreen.waitFor("© OpenStreetMap")
        ComposeScreen.click("Standort")
        // The card starts an activity with a geo URI that repeats the coordinates as the q
        // parameter.
        assertEquals("geo:52.52,13.405?q=52.52,13.405", shadowOf(context as Application).nextStartedActivity.dataString)
    }

    @Test
    fun createsAPollVotesSeesOthersVotesLiveAndClosesIt() {
        show()
        ComposeScreen.click("Anhängen")
        ComposeScreen.click("Umfrage")
        ComposeScreen.type("Frage", "Wo essen wir?")
        ComposeScreen.type("Antwort 1", "Pizza")
        ComposeScreen.type("Antwort 2", "Pasta")
        // The third answer field exists only after the add button is tapped, so Antwort 3 can be
        // typed only then.
        ComposeScreen.click("+ Antwort hinzufügen")
        ComposeScreen.type("Antwort 3", "Sushi")
        ComposeScreen.click("Senden")
        // The zero-vote label shows the poll message has rendered. The poll's id comes from the
        // stored message, and each stored option is a pair whose second element is its text.
        ComposeScreen.waitFor("0 Personen haben abgestimmt")
        val pollId = stored().single().pollId!!
        assertEquals(listOf("Pizza", "Pasta", "Sushi"), server.store.tx { polls[pollId]!!.options.map { it.second } })

        // Anna votes for Pizza. Bert then fetches the poll to learn its option ids and votes for
        // the second option, Pasta, over HTTP. The count reaching 2 shows the screen picked up his
        // vote live.
        ComposeScreen.click("Pizza")
        ComposeScreen.waitFor("1 Person hat abgestimmt")
        runBlocking {
            val poll = bert.get<Poll>("/api/polls/$pollId")
            bert.post<VoteRequest, Poll>("/api/polls/$pollId/vote", VoteRequest(listOf(poll.options[1].id)))
        }
        ComposeScreen.waitFor("2 Personen haben abgestimmt")
        ComposeScreen.click("Beenden")
        // Closing is checked twice: once in the poll's footer text and once in the stored poll's
        // closed flag.
        ComposeScreen.waitFor("Eine Antwort · beendet")
        assertTrue(server.store.tx { polls[pollId]!!.closed })
    }

    @Test
    fun createsAnEventFromTheChat() {
        show()
        ComposeScreen.click("Anhängen")
        ComposeScreen.click("Termin")
        ComposeScreen.type("Was?", "Grillen")
        ComposeScreen.click("Erstellen")
        // The test waits for an event message in the chat, then requires exactly one event in the
        // store, titled from the Was? field and tied to this conversation.
        ComposeScreen.waitUntil { stored().any { it.kind == "event" } }
        val event = server.store.tx { events.values.single() }
        assertEquals("Grillen" to chat.id, event.title to event.conversationId)
        ComposeScreen.waitFor("Grillen")
    }
}
