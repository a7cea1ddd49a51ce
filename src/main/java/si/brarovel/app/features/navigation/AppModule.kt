/*
 * Defines every navigable module with its label, icon and visibility key, and builds the full menu
 * and the bottom tabs for a session user. Both builders choose the team or customer list from
 * user.role.isTeam and keep only entries whose sectionKey passes user.canSee. Entries with a null
 * key always drop out. defaultSectionKeys supplies the role-based starting list of keys.
 */
package si.brarovel.app.features.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.ui.graphics.vector.ImageVector
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.models.UserRole

// Entry za meni "Več" in spodnje menije.
enum class AppModule(
    val title: String,
    val icon: ImageVector,
    // Ključ preverjanja vidnosti. Null pri vnosih brez lastnega razdelka.
    val sectionKey: String?,
) {
    PREGLED("Pregled", Icons.Outlined.Home, "pregled"),
    KOLEDAR("Koledar", Icons.Outlined.CalendarMonth, "koledar"),
    POSTA("Pošta", Icons.Outlined.Email, "posta"),
    REZERVACIJE("Rezervacije", Icons.Outlined.Inbox, "rezervacije"),
    KLEPET("Klepet", Icons.AutoMirrored.Outlined.Chat, "klepet"),
    DOGODKI("Dogodki", Icons.Outlined.MusicNote, "dogodki"),
    /**
     * The key is "uporabniki", not the entry name.
     */
    STRANKE("Stranke", Icons.Outlined.People, "uporabniki"),
    PONUDBA("Ponudba", Icons.Outlined.LocalOffer, "ponudba"),
    PONUDNIKI("Ponudniki", Icons.Outlined.AutoAwesome, "ponudniki"),
    MARKETING("Marketing", Icons.Outlined.Movie, "marketing"),
    PHOTOBOOTH("Photobooth", Icons.Outlined.Photo, "photobooth"),
    FINANCE("Finance", Icons.Outlined.AccountBalanceWallet, "finance"),
    RACUNI("Računi", Icons.Outlined.Description, "racuni"),
    TIM("Moj tim", Icons.Outlined.VerifiedUser, "tim"),
    OBVESTILA("Obvestila", Icons.Outlined.Notifications, "obvestila"),

    MOJI_DOGODKI("Moj dogodek", Icons.Outlined.MusicNote, "moj-dogodek"),
    /**
     * A null key means menu and tabs never include PROFIL; VEC appears only because tabs appends
     * it after filtering.
     */
    PROFIL("Moj profil", Icons.Outlined.AccountCircle, null),
    VEC("Več", Icons.Outlined.MoreHoriz, null);

    companion object {
        /**
         * The order here is the order in which the team menu shows its entries.
         */
        val teamMenu = listOf(DOGODKI, KOLEDAR, POSTA, KLEPET, FINANCE, PONUDNIKI, MARKETING, STRANKE)
        val customerMenu = listOf(MOJI_DOGODKI, KLEPET)

        val teamTabs = listOf(DOGODKI, KOLEDAR, POSTA, KLEPET)
        val customerTabs = listOf(MOJI_DOGODKI, KLEPET)

        // Privzeti ključi vidnosti po vlogi: admin dobi vse, staff vse razen
        // adminOnlySectionKeys, customer svojo stran.
        val adminOnlySectionKeys = setOf("ponudba", "photobooth", "finance", "racuni", "marketing")

        /**
         * These are sixteen keys; "slike" has no entry here, so granting it adds nothing to menu
         * or tabs.
         */
        val allSectionKeys = listOf(
            "pregled", "koledar", "posta", "rezervacije", "klepet", "dogodki",
            "uporabniki", "ponudba", "ponudniki", "marketing", "photobooth",
            "slike", "finance", "racuni", "tim", "obvestila",
        )

        fun defaultSectionKeys(role: UserRole): List<String> = when (role) {
            UserRole.ADMIN -> allSectionKeys
            // Removes the five admin-only keys, leaving eleven.
            UserRole.STAFF -> allSectionKeys.filter { it !in adminOnlySectionKeys }
            // Customers also get "obvestila", but OBVESTILA is in neither menu list, so it does
            // not show up in menu().
            UserRole.CUSTOMER -> listOf("moj-dogodek", "klepet", "obvestila")
        }

        // Celotni meni: najprej vnosi lastne vloge, nato ostali; ostanejo le vidni.
        fun menu(user: SessionUser): List<AppModule> {
            // For a team user this gives the eight team entries and then the two customer ones.
            // KLEPET is in both lists, and distinct keeps its first position, leaving nine entries
            // before filtering.
            val base = if (user.role.isTeam) teamMenu + customerMenu else customerMenu + teamMenu
            return base.distinct().filter { it.sectionKey?.let(user::canSee) ?: false }
        }

        // Spodnja vrstica z enakim filtrom vidnosti; ekipa ima na koncu še "Več".
        fun tabs(user: SessionUser): List<AppModule> {
            val src = if (user.role.isTeam) teamTabs else customerTabs
            val visible = src.filter { it.sectionKey?.let(user::canSee) ?: false }
            // A staff user who cannot see "posta" gets DOGODKI, KOLEDAR, KLEPET, VEC; VEC is added
            // even when no tab is visible.
            return if (user.role.isTeam) visible + VEC else visible
        }
    }
}
