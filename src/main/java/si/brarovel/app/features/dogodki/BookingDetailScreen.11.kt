package si.brarovel.app.features.dogodki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.Hairline
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

@Composable
fun FormResponseScreen(response: FormResponse) {
    PageScroll(spacing = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Badge(response.status.label, response.status.tone)
            response.submittedAt?.let {
                Text("Oddano ${SL.date(it)}", style = T.caption, color = AppTheme.mist)
            }
        }
        for (field in response.form.fields) {
            when (field.type) {
                "section" -> Eyebrow(field.label ?: "", Modifier.padding(top = 8.dp))
                "divider" -> Hairline()
                else -> Column(Modifier.brarovelCard(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(field.label ?: "", style = T.caption, color = AppTheme.mist)
                    // A field with no stored answer shows a dash.
                    Text(response.answers[field.id]?.display ?: "—", style = T.subheadline)
                }
            }
        }
    }
}

// - Helpers
private fun euros(cents: Int?): String {
    if (cents == null) return ""
    // Whole amounts drop the decimals: 1500 gives "15", while 1550 gives "15.50".
    if (cents % 100 == 0) return (cents / 100).toString()
    // Locale.ROOT keeps a dot as the decimal mark whatever the device locale is.
    return String.format(Locale.ROOT, "%.2f", cents / 100.0)
}

// Parses an amount in euros; with a comma present, dots are thousand separators and the comma is the decimal mark.
private fun cents(text: String): Int {
    val t = text.trim().replace(" ", "")
    // "1.234,56" becomes "1234.56", giving 123456; without a comma, "12.5" stays a decimal and
    // gives 1250.
    val norm = if (t.contains(",")) t.replace(".", "").replace(",", ".") else t
    // Multiplying by 100 can leave 19.99 as 1998.999…, so rounding (not truncating) gives 1999;
    // text that doesn't parse becomes 0.
    return ((norm.toDoubleOrNull() ?: 0.0) * 100).roundToInt()
}
