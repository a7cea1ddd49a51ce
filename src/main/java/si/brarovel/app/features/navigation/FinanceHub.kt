package si.brarovel.app.features.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.features.finance.FinanceScreen
import si.brarovel.app.features.racuni.InvoicesScreen

/** Finance in racuni na enem mestu; zavihka se pokazeta le, ce uporabnik vidi oboje. */
@Composable
fun FinanceHub() {
    val user = Session.user
    val canFinance = user?.canSee("finance") == true
    // Requires canFinance too, so this means the user sees both and the chips are worth showing.
    val canInvoices = canFinance && user?.canSee("racuni") == true
    // The saved index survives configuration changes and state restoration.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(AppTheme.night)) {
        if (canInvoices) HubChips(listOf("Honorarji", "Računi"), tab.intValue) { tab.intValue = it }
        // Takes the height left under the chips.
        Column(Modifier.weight(1f)) {
            // With finance hidden the invoices screen is shown whatever the saved tab; otherwise
            // tab 1 picks invoices and any other value picks finance.
            if (tab.intValue == 1 || !canFinance) InvoicesScreen() else FinanceScreen()
        }
    }
}
