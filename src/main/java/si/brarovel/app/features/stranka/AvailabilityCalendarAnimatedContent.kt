/*
 * Keeps the AnimatedContent lambda that renders a month heading from a LocalDate.
 */
package si.brarovel.app.features.stranka

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

/** Shared `@Composable` lambdas for the AnimatedContent inside [AvailabilityCalendar]. */
internal object AvailabilityCalendarAnimatedContent {

    /**
     * monthValue runs 1 to 12 while the list index starts at 0, so month 3 reads index 2; the day
     * is ignored.
     */
    internal val monthLabelContent: @Composable AnimatedContentScope.(LocalDate) -> Unit = { m ->
        Text(
            "${SL.months[m.monthValue - 1]} ${m.year}",
            style = T.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
