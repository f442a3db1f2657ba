package de.obsavel.savechat.ui.calendar

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.CreateGroupRequest
import de.obsavel.savechat.data.model.EventRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.notify.ChatNotifications
import de.obsavel.savechat.service.SaveChatMessagingService
import de.obsavel.savechat.testing.ComposeScreen
import de.obsavel.savechat.testing.ComposeScreen.click
import de.obsavel.savechat.testing.ComposeScreen.shows
import de.obsavel.savechat.testing.ComposeScreen.texts
import de.obsavel.savechat.testing.ComposeScreen.type
import de.obsavel.savechat.testing.ComposeScreen.waitFor
import de.obsavel.savechat.testing.ComposeScreen.waitUntil
import de.obsavel.savechat.testing.Peer
import de.obsavel.savechat.testing.StandInServerRule
import io.ktor.http.HttpMethod
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Anna, the app's user, and her friend Bert, who runs the group "Grillclub" with her in it; Bert
 * acts from his own phone ([Peer]).
 */
private class Crew(server: StandInServerRule) {
    /**
     * Property initializers run before init, so anna.id already exists when the group below lists
     * her as a member.
     */
    val anna: User = runBlocking { ServiceLocator.auth.register("anna", "Anna", "anna@example.org", Peer.PASSWORD, acceptedTerms = true) }
    val bert = server.peer("bert")
    val group: Conversation

    init {
        // The friendship is written straight into the server store rather than requested, and it
        // is set before Bert creates the group that includes Anna.
        server.store.tx { makeFriends(anna.id, bert.user.id) }
        group = runBlocking { bert.post<CreateGroupRequest, Conversation>("/api/groups", CreateGroupRequest("Grillclub", listOf(anna.id))) }
        // The app's event store is cleared and its conversation list refreshed, so the app knows
        // the new group before any screen opens.
        ServiceLocator.events.clear()
        runBlocking { ServiceLocator.chats.refreshConversations() }
    }

    /**
     * Bert is the planner of these events, so Anna sees neither edit nor cancel. An endsAt of 0 is
     * what the server holds for an event without an end, as the all-day test asserts.
     */
    fun bertPlans(title: String, startsAt: Long, endsAt: Long = 0, location: String = "", description: String = ""): ChatEvent = runBlocking {
        bert.post<EventRequest, ChatEvent>("/api/conversations/${group.id}/events", EventRequest(title, description, location, startsAt, endsAt))
    }

    /**
     * Anna plans through the app itself, which makes her the planner who may edit and cancel.
     */
    fun annaPlans(title: String, startsAt: Long, endsAt: Long = 0): ChatEvent =
        runBlocking { ServiceLocator.events.create(group.id, EventRequest(title, startsAt = startsAt, endsAt = endsAt)) }

    /** The event as the server holds it, read by Bert. */
    fun onServer(id: String): ChatEvent = runBlocking { bert.get<ChatEvent>("/api/events/$id") }

    /**
     * Bert removes Anna from the group. A screen she already opened keeps showing the event, but
     * her next cancel or create is refused by the server.
     */
    fun leaveGroup() = runBlocking { bert.call(HttpMethod.Delete, "/api/groups/${group.id}/members/${anna.id}") }
}

/**
 * Converts a local day and time in the system zone to epoch millis. For example, at(day, 18) is
 * 18:00 local time on that day.
 */
private fun at(day: LocalDate, time: LocalTime): Long = day.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
private fun at(day: LocalDate, hour: Int) = at(day, LocalTime.of(hour, 0))
/**
 * Locale.GERMANY makes weekday and month names match the German labels of the screen.
 */
private fun LocalDate.german(pattern: String) = format(DateTimeFormatter.ofPattern(pattern, Locale.GERMANY))
/**
 * A getter, so it is recomputed from now on each read. Three days ahead keeps an event in the
 * future and in the upcoming list.
 */
private val inThreeDays get() = LocalDate.now().plusDays(3)

/**
 * Waiting for the "Kalender" title ensures the screen has composed before the test clicks
 * anything.
 */
private fun openCalendar(onOpenChat: (String) -> Unit = {}) {
    ComposeScreen.show { CalendarScreen(onOpenChat) }
    waitFor("Kalender")
}

/** Waits until [text] has left the screen. */
private fun gone(text: String) = waitUntil { !shows(text) }

/**
 * "Schließen" only appears once the details of the clicked event are open.
 */
private fun openEvent(title: String) {
    waitFor(title)
    click(title)
    waitFor("Schließen")
}

/** The month view, the event details with RSVP and cancel, and the event reminder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CalendarScreenTest {
    @get:Rule val server = StandInServerRule()

    @Test
    fun monthShowsTheDaysEventsFriendsBirthdaysAndWhatIsComing() {
        val crew = Crew(server)
        val today = LocalDate.now()
        // Bert's birthday falls on today's month and day in 1990, so the screen should say "wird"
        // followed by the current year minus 1990.
        runBlocking { crew.bert.call(HttpMethod.Patch, "/api/me", """{"birthday":"1990-${today.german("MM-dd")}"}""") }
        // Day 25 exists in every month and day 3 as well, and the chosen day lies at least 11 days
        // from today. For example, today 10 gives 25 and today 20 gives 3, so Kino never sits on
        // today.
        val other = today.withDayOfMonth(if (today.dayOfMonth <= 14) 25 else 3)
        crew.bertPlans("Kino", at(other, 20))
        crew.bertPlans("Grillen", at(inThreeDays, 18))

        openCalendar()
        waitFor("Bert hat Geburtstag")
        assertTrue(shows("wird ${today.year - 1990}"))
        assertTrue(shows(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY))))
        assertTrue(shows(today.german("EEEE, d. MMMM")))
        // Today holds the birthday, so the empty-day message must not stay.
        gone("Keine Termine an diesem Tag.")
        assertTrue(shows("Demnächst"))
        assertTrue(shows("Grillen"))

        // Clicking the day number selects that day, whose list has Kino but not today's birthday.
        click("${other.dayOfMonth}")
        waitFor(other.german("EEEE, d. MMMM"))
        assertTrue(shows("Kino"))
        gone("Bert hat Geburtstag")

        click("Nächster Monat")
        waitFor(YearMonth.now().plusMonths(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY)))
        // "Heute" returns from the next month to today's month and day.
        click("Heute")
        waitFor(today.german("EEEE, d. MMMM"))
        assertTrue(shows("Bert hat Geburtstag"))
    }

    @Test
    fun detailsShowTheEventAndOpenItsChat() {
        val crew = Crew(server)
        crew.bertPlans("Grillen", at(inThreeDays, 18), at(inThreeDays, 22), "Garten", "Salat mitbringen")
        var opened: String? = null
        openCalendar { opened = it }

        openEvent("Grillen")
        waitFor("Salat mitbringen")
        // The list of all texts is the failure message. The time range follows the date after " ·
        // ".
        assertTrue(texts().toString(), texts().any { it.endsWith(" · 18:00 – 22:00") })
        assertTrue(shows("Garten"))
        assertTrue(shows("Grillclub"))
        // The single yes before Anna answers is the planner's. The RSVP test reaches two once Anna
        // says yes too.
        assertTrue(shows("Dabei (1)"))
        assertTrue(shows("Bert"))
        // Anna neither planned it nor runs the group.
        assertFalse(shows("Bearbeiten"))
        assertFalse(shows("Termin absagen"))

        click("Zum Chat")
        // onOpenChat receives the group's conversation id.
        assertEquals(crew.group.id, opened)
        gone("Salat mitbringen")
    }

    @Test
    fun rsvpYesMaybeAndNoReachTheServer() {
        val crew = Crew(server)
        val event = crew.bertPlans("Grillen", at(inThreeDays, 18))
        // Reads Anna's answer from the server on each call. single fails unless she has exactly
        // one RSVP.
        fun annasAnswer() = crew.onServer(event.id).rsvps.single { it.user.id == crew.anna.id }.status
        openCalendar()
        openEvent("Grillen")

        click("Vielleicht")
        waitFor("Vielleicht (1)")
        // Anna's own entry is listed as "Du".
        assertTrue(shows("Du"))
        assertEquals("maybe", annasAnswer())
        click("Nein")
        waitFor("Abgesagt (1)")
        assertEquals("no", annasAnswer())
        click("Dabei")
        waitFor("Dabei (2)")
        assertEquals("yes", annasAnswer())
    }

    @Test
    fun whoPlannedAnEventCancelsIt() {
        val crew = Crew(server)
        // Anna planned it, so the edit and cancel buttons show.
        val event = crew.annaPlans("Grillen", at(inThreeDays, 18))
        openCalendar()
        openEvent("Grillen")
        assertTrue(shows("Bearbeiten"))

        click("Termin absagen")
        waitFor("Dieser Termin wurde abgesagt.")
        // Once cancelled, the RSVP buttons disappear.
        gone("Vielleicht")
        // The server keeps the event, marked deleted, so Bert can still read it.
        assertTrue(crew.onServer(event.id).deleted)
        click("Schließen")
        gone("Grillen")
    }

    @Test
    fun aRefusedCancelShowsTheServersMessage() {
        val crew = Crew(server)
        val event = crew.annaPlans("Grillen", at(inThreeDays, 18))
        openCalendar()
        openEvent("Grillen")
        // Anna leaves after the details are open, so the cancel button is still there to press.
        crew.leaveGroup()

        click("Termin absagen")
        waitFor("Termin nicht gefunden.")
        assertFalse(crew.onServer(event.id).deleted)
    }

    @Test
    fun anEventReminderOpensTheEventsChat() {
        val crew = Crew(server)
        // A data-only push of type event_reminder. The service is built by Robolectric and given
        // the message directly.
        val data = mapOf("type" to "event_reminder", "eventId" to "e1", "conversationId" to crew.group.id, "title" to "Grillen", "body" to "In einer Stunde")
        Robolectric.buildService(SaveChatMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("savechat").setData(data).build())

        val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java)
        // Finds the posted notification by its title extra.
        val shown = shadowOf(manager).allNotifications.single { it.extras.getCharSequence("android.title")?.toString() == "Grillen" }
        // Tapping the notification would open the intent carrying the group's conversation id.
        assertEquals(crew.group.id, shadowOf(shown.contentIntent).savedIntent.getStringExtra(ChatNotifications.EXTRA_CONVERSATION))
    }
}

/** The event editor: a new event, an edit, and the checks it makes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class EventEditorTest {
    @get:Rule val server = StandInServerRule()

    /**
     * A node is disabled when SemanticsProperties.Disabled is set in its config.
     */
    private fun disabled(label: String) = SemanticsProperties.Disabled in ComposeScreen.node(label).config

    private fun tickAllDay() {
        // The all-day checkbox is the only node with a toggleable state, and its click action is
        // invoked directly. single fails if there are none or several.
        ComposeScreen.nodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ComposeScreen.idle()
    }

    @Test
    fun aNewEventTakesChatDateTimesPlaceAndNote() {
        val crew = Crew(server)
        // Opening a direct chat with Bert puts his entry into the editor's chat menu.
        val direct = runBlocking { ServiceLocator.chats.openWith(crew.bert.user.id) }
        val today = LocalDate.now()
        // Tomorrow, or yesterday on the last day of the month, so the chosen day stays in the
        // month the date picker shows. For example, on the 31st of a 31-day month the day is the
        // 30th.
        val day = if (today.dayOfMonth < today.lengthOfMonth()) today.plusDays(1) else today.minusDays(1)
        openCalendar()
        click("Neuer Termin")

        // Groups come first; Bert's direct chat is picked from the menu.
        click("Chat: Grillclub")
        click("Bert")
        assertTrue(shows("Chat: Bert"))
        type("Was?", "Kino")
        // Clicks the date button, which shows today in German short form, and opens the picker.
        click(today.german("EEE, d. MMM yyyy"))
        // The picker's day cells are matched by their US-English description.
        click(day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)))
        click("OK")
        assertTrue(shows(day.german("EEE, d. MMM yyyy")))
        // The picker's dial sets some hour; the button shows it, the end picker starts two hours later.
        click("Beginn 18:00")
        click("20 hours")
        click("OK")
        // The chosen hour is read back from the button, because the dial's effect is not fixed.
        val start = LocalTime.parse(texts().single { it.startsWith("Beginn ") }.removePrefix("Beginn "))
        click("Ende (optional)")
        click("OK")
        // plusHours rolls over midnight, so a start of 23:00 gives an end of 01:00 on the next
        // day.
        val end = day.atTime(start).plusHours(2)
        assertTrue(shows("Ende ${end.toLocalTime()}"))
        type("Wo? (optional)", "Kino am Markt")
        type("Notiz (optional)", "Popcorn")
        click("Erstellen")

        waitUntil { !shows("Erstellen") }
        val saved = runBlocking { crew.bert.get<List<ChatEvent>>("/api/events") }.single()
        // The event was saved to Bert's direct chat, not to the group shown first.
        assertEquals(direct.id, saved.conversationId)
        assertEquals("Kino", saved.title)
        assertEquals("Kino am Markt", saved.location)
        assertEquals("Popcorn", saved.description)
        assertEquals(at(day, start), saved.startsAt)
        assertEquals(end.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.endsAt)
        assertFalse(saved.allDay)
    }

    @Test
    fun anEditMakesTheEventAllDayFromMidnight() {
        val crew = Crew(server)
        val event = crew.annaPlans("Grillen", at(inThreeDays, 18), at(inThreeDays, 22))
        openCalendar()
        openEvent("Grillen")
        click("Bearbeiten")
        waitFor("Termin ändern")
        assertTrue(shows("Beginn 18:00"))
        assertTrue(shows("Ende 22:00"))

        type("Was?", "Grillen im Park")
        tickAllDay()
        // Ticking all-day hides the start button.
        gone("Beginn 18:00")
        click("Speichern")

        waitUntil { !shows("Speichern") }
        waitFor("Grillen im Park")
        assertTrue(texts().any { it.endsWith(" · ganztägig") })
        val saved = crew.onServer(event.id)
        assertEquals("Grillen im Park", saved.title)
        assertTrue(saved.allDay)
        // All-day stores midnight of the day in the system zone as the start, and no end.
        assertEquals(inThreeDays.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.startsAt)
        assertEquals(0L, saved.endsAt)
    }

    @Test
    fun anEndBeforeTheStartLiesOnTheNextDay() {
        val crew = Crew(server)
        // Runs from 22:00 to 01:00 on the next day. The editor shows only the end time.
        val event = crew.annaPlans("Party", at(inThreeDays, 22), at(inThreeDays.plusDays(1), 1))
        openCalendar()
        openEvent("Party")
        click("Bearbeiten")
        waitFor("Ende 01:00")

        // Saving unchanged must keep the end on the next day, since an end earlier than the start
        // is read as the following day.
        click("Speichern")
        waitFor("Termin absagen")
        assertEquals(at(inThreeDays.plusDays(1), 1), crew.onServer(event.id).endsAt)
    }

    @Test
    fun withoutATitleNothingIsCreatedAndTheServersRefusalIsShown() {
        val crew = Crew(server)
        openCalendar()
        click("Neuer Termin")
        assertTrue(disabled("Erstellen"))
        type("Was?", "   ")
        // A title of spaces alone still counts as empty.
        assertTrue(disabled("Erstellen"))
        type("Was?", "Kino")
        assertFalse(disabled("Erstellen"))

        crew.leaveGroup()
        click("Erstellen")
        // The editor stays open after the refusal and still has Grillclub as its chat.
        waitFor("Chat nicht gefunden.")
        assertTrue(shows("Chat: Grillclub"))
    }
}
