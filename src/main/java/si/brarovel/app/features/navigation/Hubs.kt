package si.brarovel.app.features.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.features.stranke.ClientsScreen
import si.brarovel.app.features.tim.TeamScreen

/** Stranke in tim na enem mestu; zavihka se pokazeta le, ce uporabnik vidi oboje. */
@Composable
fun PeopleHub() {
    val user = Session.user
    val canClients = user?.canSee("uporabniki") == true
    val canTeam = canClients && user?.canSee("tim") == true
    val tab = rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(AppTheme.night)) {
        if (canTeam) HubChips(listOf("Stranke", "Moj tim"), tab.intValue) { tab.intValue = it }
        Column(Modifier.weight(1f)) {
            // With clients hidden the team screen is shown whatever the saved tab.
            if (tab.intValue == 1 || !canClients) TeamScreen() else ClientsScreen()
        }
    }
}
