package si.brarovel.app.features.dogodki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.T
import si.brarovel.app.features.stranka.FormFillScreen

@Composable
fun EventDetailsSection(response: FormResponse?) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val publicToken = response?.accessToken
        // The form needs both the response and its access token, which becomes the share key.
        if (response == null || publicToken == null) {
            Text(
                text = "Podatki dogodka še niso pripravljeni.",
                color = AppTheme.mist,
                style = T.subheadline,
            )
        } else {
            // Keyed by form id so the fill screen is recreated when the form changes.
            key(response.form.id) {
                FormFillScreen(
                    token = publicToken,
                    inline = true,
                )
            }
        }
    }
}
