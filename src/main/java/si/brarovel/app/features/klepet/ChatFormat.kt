/*
 * Formats chat timestamps, day separators, member counts and first names as Slovenian labels, and
 * draws a search text field styled like the app's other inputs. Every date helper first turns the
 * Instant into a calendar day in the device's default time zone through localDay, then compares
 * that day with today's date to pick a label. SearchField holds no text of its own: the caller
 * owns the value and gets each edit through onValueChange, while the field only tracks its own
 * focus.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelField

/**
 * Slovenski opis časa za seznam pogovorov.
 *  - **danes:**  10:11
 *  - **isto leto:**  10. 7.
 *  - **drugo leto:**  10. 7. 2024
 */
object ChatFormat {

    /**
     * Both this and LocalDate.now() use the system default zone, so the comparisons against today
     * agree even when the UTC date is different.
     */
    fun localDay(date: Instant): LocalDate =
        date.atZone(ZoneId.systemDefault()).toLocalDate()

    fun time(date: Instant): String {
        val day = localDay(date)
        val today = LocalDate.now()
        return when {
            // An instant from today shows only its clock time, and an earlier day this year shows
            // day and month, for example "10. 7.".
            day == today -> clock(date)
            // Only the year is compared here, so 31 December of last year gets the full form with
            // its year.
            day.year == today.year -> "${day.dayOfMonth}. ${day.monthValue}."
            else -> "${day.dayOfMonth}. ${day.monthValue}. ${day.year}"
        }
    }

    /** Samo ura. */
    fun clock(date: Instant): String = SL.time(date)

    /** Slovenska oznaka dneva za ločnik:
     *  danes • včeraj • celoten datum. */
    fun dayLabel(date: Instant): String {
        val day = localDay(date)
        val today = LocalDate.now()
        return when {
            day == today -> "Danes"
            // Any day that is neither today nor yesterday, future dates included, falls through to
            // SL.longDate.
            day == today.minusDays(1) -> "Včeraj"
            else -> SL.longDate(day)
        }
    }

    /** Slovensko ime (skloni se glede na število članov). */
    fun members(count: Int): String = when (count % 100) {
        // The form depends on count modulo 100, so 101 gives "101 član", while 11 and 111 fall to
        // "članov".
        1 -> "$count član"
        2 -> "$count člana"
        // For example, 104 % 100 is 4, which gives "104 člani".
        3, 4 -> "$count člani"
        else -> "$count članov"
    }

    /**
     * This splits on single spaces only, so an empty name or one starting with a space has an
     * empty first piece and the whole name is returned.
     */
    fun firstName(name: String): String =
        name.split(" ").firstOrNull()?.takeIf { it.isNotEmpty() } ?: name
}

/** Polje za iskanje — ista oblika kot preostala polja. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The source is remembered so the same instance persists across recompositions, which lets the
    // focus state follow one field.
    val interaction = remember { MutableInteractionSource() }
    // Drives the focused look of brarovelField, so the frame changes while the keyboard targets this
    // field.
    val focused by interaction.collectIsFocusedAsState()
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = T.body.copy(color = Color.White),
        singleLine = true,
        interactionSource = interaction,
        cursorBrush = SolidColor(AppTheme.accent),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Search,
        ),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.brarovelField(focused),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Search,
                    contentDescription = null,
                    tint = AppTheme.mist,
                    modifier = Modifier.size(20.dp),
                )
                // The weight makes the text area take all the width left after the icon and the 10
                // dp spacing.
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) {
                        // The placeholder is shown only while the caller's value is empty and is
                        // drawn under the editable text.
                        Text(placeholder, style = T.body, color = AppTheme.mist.copy(alpha = 0.6f))
                    }
                    // inner() must be called inside the decoration box, or no editable text or
                    // cursor would be drawn.
                    inner()
                }
            }
        },
    )
}
