/*
 * Tests the calendar screen on a phone-size layout: before each test the stub's calendar entries
 * and bookings are emptied, and the test seeds only records in the current UTC month through
 * day(n). Days are tapped by screen position, computed from where the day's number sits in the
 * grid. Each day sheet is a dialog, so the helpers scope text and field queries to dialog
 * descendants. Results are checked both on screen and in the JSON the stub stored.
 */
package si.brarovel.app.koledar

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import si.brarovel.app.AppTest
import si.brarovel.app.features.koledar.MonthCursor
import si.brarovel.app.tim.awaitGone
import si.brarovel.stub.blockedDates
import si.brarovel.stub.obj

// A common phone screen, so the whole month grid and the cards fit.
@Config(qualifiers = "w411dp-h891dp")
class CalendarTest : AppTest() {
    private val today = LocalDate.now(ZoneOffset.UTC)
    /**
     * withDayOfMonth throws for a day past the month's end; the tests use days up to 21, which
     * every month has.
     */
    private fun day(n: Int): LocalDate = today.withDayOfMonth(n)
    private val entries get() = server.table<JsonObject>("calendarEntries")
    /**
     * Null when the key is missing or holds a JSON null or a non-primitive value.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    // Only the test's own records in the shown month.
    @Before fun onlyOwnRecords() {
        // Runs before each test, so checks such as single() see only that test's records.
        entries.clear()
        server.table<JsonObject>("bookings").clear()
    }

    private fun booking(id: String, on: LocalDate, client: String) {
        server.table<JsonObject>("bookings")[id] = obj(
            "id" to id, "eventDate" to on, "eventType" to "POROKA", "status" to "POTRJENO",
            "client" to obj("id" to "c-$id", "name" to client), "venue" to "Grad Bled",
        )
    }

    private fun entry(id: String, title: String, from: LocalDate, to: LocalDate? = null, start: String? = null, end: String? = null) {
        // allDay follows from having no start time; endDate stays null for a one-day entry.
        entries[id] = obj(
            "id" to id, "title" to title, "date" to from, "endDate" to to, "allDay" to (start == null),
            "startTime" to start, "endTime" to end, "location" to "Skladišče", "color" to "modra",
            "author" to obj("id" to "u2", "name" to "Luka Novak"),
        )
    }

    private fun openCalendar(email: String = ADMIN) {
        signedIn(email)
        start()
        await("Koledar").performClick()
        // Waiting for the current month's title and then for idle lets the grid lay out before
        // cell() reads positions.
        await(MonthCursor.now().title)
        compose.waitForIdle()
    }

    /** The middle of the day's cell in the grid (its number is the lowest text with it). */
    private fun cell(d: LocalDate): Offset =
        compose.onAllNodes(hasText("${d.dayOfMonth}"), useUnmergedTree = true).fetchSemanticsNodes()
            .maxBy { it.boundsInRoot.top }.boundsInRoot.center

    private fun tapDay(d: LocalDate) {
        // Clicks the root at the cell's centre, then waits for the day sheet to appear as a
        // dialog.
        compose.onRoot().performTouchInput { click(cell(d)) }
        compose.waitUntil(5_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun inSheet(text: String, substring: Boolean = false) =
        compose.onNode(hasText(text, substring) and hasAnyAncestor(isDialog()), useUnmergedTree = true)

    /** Waits until no sheet is open (after a save the grid loads again). */
    private fun sheetClosed() = compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    private fun save(label: String = "Shrani") {
        inSheet(label).performScrollTo().performClick()
        // Saving closes the sheet; the wait keeps the next step off the old sheet.
        sheetClosed()
    }

    private fun gone(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()

    /**
     * Text fields inside the open sheet, in tree order; the index picks one of them.
     */
    private fun sheetField(i: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    @Test fun monthGridShowsBookingsEntriesAndClosedDaysAndMoves() {
        booking("kb1", day(10), "Eva Novak")
        entry("ke1", "Vaja benda", day(12), day(14))
        server.blockedDates[day(20).toString()] = obj("id" to "z1", "date" to day(20), "reason" to "dopust")
        openCalendar()
        await("Eva Novak")
        await("Vaja benda")
        await("Zaprto")
        // The last day of the span lists the entry too.
        tapDay(day(14))
        await("Cel dan · Skladišče · vpisal Luka Novak")
        compose.onNodeWithContentDescription("Zapri").performClick()

        val now = MonthCursor.now()
        compose.onNodeWithContentDescription("Naslednji mesec").performClick()
        // Going forward once and then back twice lands one month before the start; tapping next
        // year's label is expected to show June of that year.
        await(now.shifted(1).title)
        compose.onNodeWithContentDescription("Prejšnji mesec").performClick()
        compose.onNodeWithContentDescription("Prejšnji mesec").performClick()
        await(now.shifted(-1).title)
        await("${now.year + 1}").performClick()
        await(MonthCursor(now.year + 1, 6).title)
        await("Danes").performClick()
        await(now.title)
        await("Eva Novak")
    }

    @Test fun dateSearchJumpsToTheMonthOfTheDate() {
        val year = today.year + 1
        openCalendar()
        // The search takes day.month.year; confirming with the IME action jumps to that month and
        // offers the day as free.
        compose.onNode(hasSetTextAction()).performTextInput("4.5.$year")
        compose.onNode(hasSetTextAction()).performImeAction()
        await("Maj $year")
        await("4. maj $year: prost").performClick()
        await("Ta dan je prost.")
    }

    @Test fun searchWithoutYearMeansTheNextSuchDay() {
        openCalendar()
        compose.onNode(hasSetTextAction()).performTextInput("1. 1.")
        compose.onNode(hasSetTextAction()).performImeAction()
        // Without a year, the next such day counts, today included: on 1 January it is this year,
        // and on 15 June 2026 it is January 2027.
        val year = if (today == LocalDate.of(today.year, 1, 1)) today.year else today.year + 1
        await("Januar $year")
    }

    @Test fun daySheetListsBookingsAndEntriesAndOpensTheBooking() {
        booking("kb1", day(10), "Eva Novak")
        entry("ke1", "Sestanek", day(10), start = "18:00", end = "20:00")
        openCalendar()
        await("Eva Novak")
        tapDay(day(10))
        inSheet("Poroka · Grad Bled").assertExists()
        inSheet("Sestanek").assertExists()
        inSheet("18:00–20:00", substring = true).assertExists()
        // Tapping the booking opens its detail, which closes the sheet and hides the calendar's
        // entry.
        inSheet("Eva Novak").performClick()
        // The booking's detail replaces the calendar and its sheet.
        sheetClosed()
        await("Eva Novak")
        assertTrue(gone("Sestanek"))
    }

    @Test fun addsEditsAndDeletesAnEntry() {
        openCalendar(STAFF)
        tapDay(day(11))
        inSheet("Ta dan je prost.").assertExists()
        inSheet("Nov vpis").performClick()
        await("Shrani")
        sheetField(0).performTextInput("a")
        // A one-letter title keeps Shrani disabled; the second input appends to it, giving abc
        // vaja.
        compose.onNode(hasText("Shrani") and hasClickAction()).assertIsNotEnabled()
        sheetField(0).performTextInput("bc vaja")
        save()
        await("abc vaja")
        val added = entries.values.single()
        // Only the first ten characters, the ISO date, are parsed.
        assertEquals(day(11), LocalDate.parse(added.str("date")!!.take(10)))
        assertNull(added.str("endDate"))

        // With times instead of all day.
        tapDay(day(11))
        inSheet("abc vaja").performClick()
        await("Izbriši vpis")
        inSheet("Cel dan").performClick()
        // Switching off all day adds the time fields, five in all; fields 1 and 2 are the start
        // and end times.
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 5 }
        sheetField(1).performTextInput("18:00")
        sheetField(2).performTextInput("22:00")
        save()
        await("18:00 abc vaja")
        val edited = entries.values.single()
        assertEquals("18:00" to "22:00", edited.str("startTime") to edited.str("endTime"))

        tapDay(day(11))
        inSheet("abc vaja").performClick()
        // The delete button goes through save(), which also waits for the sheet to close.
        save("Izbriši vpis")
        awaitGone("18:00 abc vaja")
        assertTrue(entries.isEmpty())
    }

    @Test fun longPressDragChoosesARangeOfDays() {
        openCalendar()
        compose.onRoot().performTouchInput {
            // Holding for 800 ms makes a long press, a one-pixel move starts the drag, and waiting
            // for idle before lifting lets the app take the last move.
            down(cell(day(12)))
            advanceEventTime(800)
            moveBy(Offset(1f, 0f))
            moveTo(cell(day(15)))
        }
        compose.waitForIdle()
        compose.onRoot().performTouchInput { up() }
        await("Nov vpis")
        sheetField(0).performTextInput("Turneja")
        save()
        await("Turneja")
        val e = entries.values.single()
        // The drag's first and last cells become the entry's date and endDate.
        assertEquals(day(12) to day(15), LocalDate.parse(e.str("date")!!.take(10)) to LocalDate.parse(e.str("endDate")!!.take(10)))
    }

    @Test fun adminClosesAndReopensADay() {
        openCalendar()
        tapDay(day(20))
        sheetField(0).performTextInput("dopust")
        // The first sheet field holds the reason; the click is scoped to a clickable node inside
        // the sheet.
        compose.onNode(hasText("Zapri dan") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        await("Zaprto")
        assertEquals("dopust", server.blockedDates.getValue(day(20).toString()).str("reason"))

        tapDay(day(20))
        inSheet("Dan je zaprt — dopust").assertExists()
        inSheet("Odpri dan").performClick()
        awaitGone("Zaprto")
        assertTrue(server.blockedDates.isEmpty())
    }

    @Test fun staffCannotCloseOrReopenADay() {
        // A closed day without a reason shows only Dan je zaprt; staff gets neither the close nor
        // the reopen action.
        server.blockedDates[day(20).toString()] = obj("id" to "z1", "date" to day(20), "reason" to null)
        openCalendar(STAFF)
        tapDay(day(21))
        inSheet("Nov vpis").assertExists()
        assertTrue(gone("Zapri dan"))
        compose.onNodeWithContentDescription("Zapri").performClick()
        tapDay(day(20))
        inSheet("Dan je zaprt").assertExists()
        assertTrue(gone("Odpri dan"))
    }
}
