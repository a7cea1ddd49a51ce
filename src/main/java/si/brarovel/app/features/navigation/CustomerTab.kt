/*
 * Lists the tabs of the customer layout as title and icon pairs, in declaration order.
 */
package si.brarovel.app.features.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.ui.graphics.vector.ImageVector

// Zavihki glavne postavitve za stranke.
enum class CustomerTab(
    val title: String,
    val icon: ImageVector,
) {
    /**
     * Unlike AppModule, these entries carry no section key, so nothing here filters them by
     * visibility; KLEPET shares only its name with AppModule.KLEPET.
     */
    DOMOV("Domov", Icons.Outlined.Home),
    REZERVACIJA("Rezervacija", Icons.Outlined.EventAvailable),
    NAROCILA("Moji dogodki", Icons.Outlined.LibraryMusic),
    KLEPET("Klepet", Icons.AutoMirrored.Outlined.Chat),
    RACUN("Račun", Icons.Outlined.AccountCircle),
}
