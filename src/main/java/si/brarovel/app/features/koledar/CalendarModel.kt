package si.brarovel.app.features.koledar

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.ZoneOffset
import si.brarovel.app.core.models.CalendarColor
import si.brarovel.app.core.models.CalendarEntry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.SL

/** Danes kot "yyyy-MM-dd" po UTC. */
fun todayKey(): String = LocalDate.now(ZoneOffset.UTC).toString()

/** Barva, s katero se vnos izriše v koledarju. */
val CalendarColor.tint: Color
    get() = when (this) {
        CalendarColor.ACCENT -> AppTheme.accent
        CalendarColor.MODRA -> Color(0xFF38BDF8)
        CalendarColor.ZELENA -> Color(0xFF34D399)
        CalendarColor.JANTAR -> Color(0xFFFBBF24)
        CalendarColor.RDECA -> Color(0xFFF87171)
        CalendarColor.SIVA -> AppTheme.mist
    }

/** Kratka oznaka vnosa v listi. */
fun entryLabel(entry: CalendarEntry): String {
    val startTime = entry.startTime
    // All-day entries, and those with a null or empty start time, show only the title.
    return if (entry.allDay || startTime.isNullOrEmpty()) entry.title else "$startTime ${entry.title}"
}

/**
 * Datumi, ki jih vnos pokriva — "yyyy-MM-dd". Dokler je [CalendarEntry.endDate]
 * null ali ni za začetnim dnem, velja le dan [CalendarEntry.date].
 * Daljše obsege omeji na 366 dni, da neveljaven konec ne poplavi mreže.
 */
fun daysOf(entry: CalendarEntry): List<String> {
    var day = SL.day(entry.date)
    val endInstant = entry.endDate ?: return listOf(day.toString())
    val end = SL.day(endInstant)
    // An end on or before the start day yields only the start day.
    if (!end.isAfter(day)) return listOf(day.toString())

    val out = mutableListOf<String>()
    // Both ends count, so an end two days after the start gives three keys; the list stops at 366
    // keys however far away the end lies.
    while (out.size < 366 && !day.isAfter(end)) {
        out.add(day.toString())
        day = day.plusDays(1)
    }
    return out
}
