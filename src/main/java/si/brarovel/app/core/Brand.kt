/*
 * Holds the app's fixed content in one singleton: contact constants, social links, service cards,
 * per-event page texts and the team page. Image URLs are built on demand from the web base URL,
 * which is read from Api.webUrl on every access, so photo, teamPhoto and gallery use the base
 * reported at call time. Each EventPage stores a gallery folder name and picture count, which
 * gallery turns into thumbnail URLs. The lists are created once when the object is first used and
 * no field is ever reassigned.
 */
package si.brarovel.app.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Speaker
import androidx.compose.ui.graphics.vector.ImageVector

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.EventType

/**
 * Statične vsebine aplikacije — teksti, kontakti, storitve in strani dogodkov.
 */
object Brand {
    /**
     * These are compile-time constants, which Kotlin inlines at each use site, so a changed value
     * reaches other modules only after they are recompiled.
     */
    const val name = "Zabavni Val"
    const val tagline = "Prava zabava"
    const val phone = "040 000 000"
    const val phoneLabel = "Miha"
    const val email = "info@zabavni-val.example"
    const val address = "Vzorčna ulica 1"

    /**
     * This has a custom getter and no backing field, so it cannot be const. Each read asks Api
     * again instead of caching the first value.
     */
    val webURL: String get() = Api.webUrl

    // ── Socialna omrežja ──
    const val instagram = "https://www.instagram.com/zabavni.val/"
    /**
     * This URL already carries a query string, so any parameter appended to it must start with &
     * rather than ?.
     */
    const val facebook = "https://www.facebook.com/zabavni.val/?locale=sl_SI"
    const val youtube = "https://www.youtube.com/channel/UC0000000000000000000000"

    /** Absolutni URL slike na spletni strani. */
    fun photo(path: String): String = "$webURL/${path.trimStart('/')}"
    /**
     * The getter has no backing field, so the URL is rebuilt on every read. With base B it yields
     * B/slike/ekipa/ekipa.webp, because photo strips leading slashes only from the path.
     */
    val teamPhoto get() = photo("slike/ekipa/ekipa.webp")

    /** URL-ji pomanjšanih slik galerije (vsaj ena, največ `min(count, take)`). */
    fun gallery(name: String, count: Int, take: Int): List<String> =
        (1..maxOf(1, minOf(count, take))).map {
            // The list index is zero-padded to three digits, so 7 gives 007-sm.webp. The range
            // always starts at 1. With count 114 and take 12 you get 001 to 012. A count or take
            // of zero or less still yields the single file 001, because of maxOf(1, …).
            photo("slike/galerija/$name/${"%03d".format(it)}-sm.webp")
        }

    /**
     * 20_000 cents is 200 whole currency units. It is kept in cents, the same unit as the season
     * prices in Pricing, so the two can be combined without conversion.
     */
    const val depositCents = 20_000

    // ── Storitve (ikone = Material Icons Outlined) ──
    val services: List<Service> = listOf(
        Service("dj", "DJ in glasba", "Glasba po vašem izboru, brana zabava od aperitiva do zadnjega gosta. Deset let odrskih izkušenj iz banda ZABAVNI VAL.", Icons.Outlined.MusicNote),
        Service("ozvocenje", "Ozvočenje", "Profesionalna oprema in estetska postavitev, prilagojena velikosti prostora.", Icons.Outlined.Speaker),
        Service("osvetlitev", "Ambientalna osvetlitev", "Osvetlitev prostora, ki dvigne vzdušje in lepo izpade na fotografijah.", Icons.Outlined.Lightbulb),
        Service("efekti", "Posebni efekti", "Talna megla za prvi ples in vulkanske iskrice za vrhunec večera.", Icons.Outlined.AutoAwesome),
        Service("photobooth", "Photobooth ogledalo", "Spomini, ki jih gostje odnesejo domov že isti večer.", Icons.Outlined.CameraAlt),
        Service("animacija", "Animacija in vodenje", "Povezovanje programa, zabavne igre, ples in petje z uveljavljenimi animatorji.", Icons.Outlined.Groups),
    )

    /**
     * The slug is a short key kept apart from the display title, so the title text can change
     * without changing the key. The icon is a Compose ImageVector taken from the outlined Material
     * set.
     */
    data class Service(val slug: String, val title: String, val description: String, val icon: ImageVector)

    // ── Strani dogodkov ──
    data class EventPage(
        val eventType: EventType,
        val name: String,
        val title: String,
        val paragraphs: List<String>,
        val intro: String?,
        val includes: List<String>,
        val closing: String,
        /** Mapa v slike/galerija/. */
        val gallery: String,
        val galleryCount: Int,
    )

    /**
     * There is one page per event type listed here, and nothing enforces that the types are
     * unique. A search by eventType returns the first match. The business-party page has a null
     * intro and an empty includes list, so readers must handle both cases. The trailing folder
     * name and count feed gallery: for example, "praznovanja" with 14 and a take of 20 gives 14
     * URLs.
     */
    val eventPages = listOf(
        EventPage(
            EventType.POROKA, "Poroke", "Ljubezen je sreča, ki jo dajemo drug drugemu",
            listOf(
                "Poroka je eden tistih posebnih dni v življenju, ki ostane v spominu za vedno. Kot poročni izvajalci se tega še posebej zavedamo, zato vsaki poroki namenimo veliko pozornosti, energije in osebnega pristopa.",
                "Poroke so nam še posebej pri srcu. V veliko čast nam je, ko nam mladoporočenca zaupata, da postanemo del njune poročne zgodbe in skupaj z njima ustvarimo dan, poln lepih trenutkov, nasmehov, čustev in nepozabne zabave.",
                "Pri vsaki poroki želimo začutiti vajino zgodbo in vzdušje, ki ga želita ustvariti. Z glasbo, animacijo, povezovanjem in premišljenim potekom večera poskrbimo, da se posamezni trenutki povežejo v celoto in da lahko vidva svoj dan predvsem sproščeno uživata.",
                "Nenehno iščemo nove ideje in načine, kako poročno noč narediti še bolj posebno in nepozabno. Želimo si, da se dobro zabavata vidva, da uživajo vajini svatje in da se na vajino poroko še dolgo spominjate z nasmehom.",
            ),
            "Poročni all inclusive paket zajema:",
            listOf(
                "DJ, ki ve, kako narediti pravi žur — raznovrsten glasbeni repertoar",
                "animatorja — povezovanje programa in zabavne igre",
                "profesionalno ozvočenje večernega dela",
                "ambientalno osvetlitev",
                "talno meglo pri prvem plesu in ob razrezu torte",
                "hladne, vulkanske iskrice pri prvem plesu in ob razrezu torte",
                "photobooth ogledalo z zabavnimi rekviziti",
                "album s personalizirano naslovnico",
                "posluh za dodatne želje — karkoli si zamislita, se potrudimo uresničiti",
            ),
            "In prav zato poroke delamo z največjim veseljem.",
            "poroke", 114,
        ),
        EventPage(
            EventType.POSLOVNA_ZABAVA, "Poslovne zabave", "Zabava, ki poveže ekipo",
            listOf(
                "Za vsakim uspešnim podjetjem stojijo ljudje, ki s svojim znanjem, trudom in energijo soustvarjajo njegove zgodbe in uspehe. Poslovna zabava je priložnost, da se jim podjetje za to zahvali in jim podari večer, namenjen predvsem sprostitvi, druženju in dobri zabavi.",
                "Tega se kot izvajalci dobro zavedamo. Prisluhnemo viziji, vrednotam in kulturi podjetja ter poskrbimo, da je tudi zabava odraz njegove zgodbe. Od glasbe in animacije do povezovanja programa in tehnične izvedbe vse skupaj povežemo v celovito doživetje.",
                "Po vseh ciljih, projektih in zmagah, ki jih je ekipa dosegla skozi leto, želimo večeru dodati še piko na i. Ustvariti vzdušje, v katerem se sodelavci sprostijo, povežejo in skupaj proslavijo vse, kar so dosegli.",
            ),
            null, emptyList(),
            "Vi poskrbite za uspehe. Mi poskrbimo, da jih skupaj proslavite, kot si zaslužijo.",
            "poslovne", 21,
        ),
        EventPage(
            EventType.ROJSTNI_DAN, "Rojstni dnevi", "Naj bo zabava še bolj nora",
            listOf(
                "Življenje piše svoje zgodbe, čas ustvarja spomine in prinaša trenutke, ki nas oblikujejo. Rojstni dan je priložnost, da za trenutek pozabimo na vsakdan, se ozremo na vse lepo, kar smo doživeli, in predvsem proslavimo življenje.",
                "Pri tem z veseljem soustvarjamo tudi mi. Prisluhnemo željam slavljenca ali slavljenke, spoznamo družbo in poskrbimo, da se glasba, animacija in vzdušje skozi večer prilagajajo ljudem na plesišču.",
                "Želimo ustvariti rojstnodnevno zabavo, na kateri se prepletajo dobra energija, smeh, glasba in trenutki z ljudmi, ki največ pomenijo. Naj bo to večer, ko se pozabi na leta in preprosto uživa v trenutku.",
            ),
            "Paket za praznovanje zajema:",
            listOf(
                "DJ-ja in animatorja z glasbo po vašem izboru in možnostjo karaok",
                "ozvočenje celotnega večera",
                "osvetlitev plesišča in prostora",
                "talno meglo in hladne iskrice pri torti — tudi v zaprtem prostoru",
                "photobooth ogledalo z rekviziti in tiskanimi fotografijami 10 × 15 cm",
                "spominsko knjigo s personalizirano naslovnico, v katero gostje zapišejo voščilo",
            ),
            "Naj bo noč pestra, spomini nepozabni in še na mnoga leta, dragi slavljenci in slavljenke!",
            "praznovanja", 14,
        ),
    )

    /** Stran „Kdo smo“. */
    object About {
        // As a nested object, About is initialised separately from Brand, on its own first access.
        const val title = "Ekipa ZABAVNI VAL"
        // Each string is one paragraph, and the list order is the order in which they are written
        // here.
        val paragraphs = listOf(
            "Smo Miha, Tine in Rok — trije prijatelji, ki nas povezujejo glasba, energija in strast do ustvarjanja nepozabnih zabav.",
            "Naše poslanstvo je preprosto: ustvariti dobro zabavo, povezati ljudi in poskrbeti za vzdušje, ki si ga gostje zapomnijo.",
            "Vsak od nas v ekipo prinaša svoje izkušnje in znanje — od glasbe in DJ-anja do animacije, povezovanja programa ter profesionalne tehnične izvedbe. Skupaj poskrbimo, da dogodek poteka sproščeno, energično in brez skrbi.",
            "Ne verjamemo v zabave po istem receptu. Prilagodimo se ljudem, njihovim željam in energiji na plesišču. Ko se zabavate vi, se zabavamo tudi mi — in prav zato to počnemo.",
        )
        // This is a const like title, so it is also inlined where it is used.
        const val closing = "To ni le naše delo. To je naša strast in poslanstvo ustvarjati nepozabne trenutke."
    }
}
