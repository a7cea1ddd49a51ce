package si.brarovel.app.core

import java.time.Instant
import java.time.ZoneId

import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.SeasonPrice

/**
 * Cenik paketa glede na datum dogodka.
 */
object Pricing {
    /** Ali sezona pokriva dan v mesecu (podpira tudi obdobja čez Novo leto). */
    fun seasonCovers(season: SeasonPrice, date: Instant): Boolean {
        // The day is read in the device time zone.
        val zone = ZoneId.systemDefault()
        val day = date.atZone(zone)
        // Month and day become one sortable number, e.g. 15 March is 315.
        val key = day.monthValue * 100 + day.dayOfMonth
        val start = season.startMonth * 100 + season.startDay
        val end = season.endMonth * 100 + season.endDay
        // Start after end means the season wraps over New Year, e.g. 1201..228 covers December to
        // February.
        return if (start <= end) key in start..end else key >= start || key <= end
    }

    fun activeSeason(seasons: List<SeasonPrice>?, date: Instant): SeasonPrice? =
        seasons?.firstOrNull { seasonCovers(it, date) }

    /** Cena paketa v centih za datum dogodka ali `null`, če ni seznama cen ali nobena sezona ne pokriva datuma. */
    fun price(pkg: PackageItem, date: Instant): Int? =
        activeSeason(pkg.seasons, date)?.priceCents
}
