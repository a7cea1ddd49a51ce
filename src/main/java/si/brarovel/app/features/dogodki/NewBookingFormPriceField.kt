/*
 * Collects the price as raw text in caller-owned state, with a decimal keyboard and a euro sign
 * after the input.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.T

/** Polje za dodajanje dogodka: cena. */
@Composable
internal fun NewBookingFormPriceField(price: MutableState<String>) {
    // KeyboardType.Decimal only chooses the on-screen keyboard. The text is stored exactly as
    // typed, so input such as "9,00" or "abc" still reaches price.value unparsed.
    BrarovelTextField(
        value = price.value,
        onValueChange = { price.value = it },
        placeholder = "npr. 900",
        keyboardType = KeyboardType.Decimal,
        trailing = { Text("€", color = AppTheme.mist, style = T.subheadline, modifier = Modifier.padding(end = 14.dp)) },
    )
}
