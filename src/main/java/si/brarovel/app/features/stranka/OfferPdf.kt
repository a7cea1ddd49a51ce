/*
 * Builds ordered lists of candidate addresses for a package's offer PDF, plus a file name to save
 * it under. When the event type maps to a template key, template addresses come first; the
 * package's own PDF address is always last. Stamped addresses get prenos=1, and when a date is set
 * they also get datum as an ISO day.
 */
package si.brarovel.app.features.stranka

import java.time.LocalDate

import si.brarovel.app.core.Brand
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.SL

data class OfferPdf(val pkg: PackageItem, val date: LocalDate?) {
    private val templateKey: String?
        get() = when (pkg.eventType) {
            EventType.POROKA -> "poroka"
            EventType.POSLOVNA_ZABAVA -> "poslovna-zabava"
            EventType.ROJSTNI_DAN, EventType.DRUGO -> "praznovanje"
            else -> null
        }

    val urls: List<String>
        get() = buildList {
            templateKey?.let { key ->
                add("${Api.baseUrl}/offer-templates/$key/pdf")
                add(stamped("${Brand.webURL}/ponudba/${pkg.id}"))
                add("${Brand.webURL}/ponudbe/$key.pdf")
            }
            add(stamped("${Api.baseUrl}/packages/${pkg.id}/ponudba.pdf"))
        }

    val previewUrls: List<String>
        get() = buildList {
            templateKey?.let { key ->
                add("${Api.baseUrl}/offer-templates/$key/pdf")
                add("${Brand.webURL}/ponudbe/$key.pdf")
            }
            add("${Api.baseUrl}/packages/${pkg.id}/ponudba.pdf?predogled=1")
        }

    private fun stamped(base: String): String {
        date ?: return "$base?prenos=1"
        return "$base?datum=${SL.isoDay(date)}&prenos=1"
    }

    val fileName: String
        get() {
            // Example: "Poroka Gold!" becomes ponudba-poroka-gold.pdf, because spaces turn into
            // hyphens and other symbols are dropped.
            val slug = pkg.name.lowercase(SL.locale)
                .replace(" ", "-")
                .filter { it.isLetterOrDigit() || it == '-' }
            return "ponudba-$slug.pdf"
        }
}
