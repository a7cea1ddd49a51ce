package si.brarovel.app.features.koledar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.brarovel.app.core.models.CalendarColor
import si.brarovel.app.core.ui.AppTheme
import kotlin.math.max

/**
 * Only Event chips react to selected. Blocked and Entry chips always pass false.
 */
@Composable
private fun ChipView(chip: DayChip, selected: Boolean) {
    when (chip) {
        is DayChip.Blocked ->
            ChipLabel(
                text = "Zasedeno",
                color = AppTheme.red,
                selected = false,
            )

        is DayChip.Event -> {
            // A booking with no client or no name is shown as "Dogodek".
            val name = chip.booking.client?.name ?: "Dogodek"
            if (selected) {
                // Ime v izbranem dnevu se razporedi v najvec dve vrstici,
                // predolgo pa se skrajsa z Ellipsis.
                Text(
                    text = name,
                    color = AppTheme.ink,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp),
                )
            } else {
                // This passes selected = true, so an unselected event gets a solid accent fill and
                // ink text.
                ChipLabel(name, AppTheme.accent, selected = true)
            }
        }

        is DayChip.Entry ->
            ChipLabel(
                // Besedilo ima le kos s showsTitle; nadaljevanja ponovijo
                // barvo brez besedila.
                text = if (chip.shape.showsTitle) entryLabel(chip.entry) else "",
                color = if (chip.entry.color == CalendarColor.ACCENT) AppTheme.mist
                    else chip.entry.color.tint,
                selected = false,
                shape = chip.shape,
            )

        is DayChip.Empty -> Spacer(Modifier.height(13.dp))
    }
}

@Composable
private fun ChipLabel(
    text: String,
    color: Color,
    selected: Boolean,
    shape: ChipShape = ChipShape.single,
) {
    // Zategnjen obseg: kos je polno zaobljen, kje se stika, pa ravno.
    val radius = 3.dp
    val leadingRadius = if (shape.roundsLeading) radius else 0.dp
    val trailingRadius = if (shape.roundsTrailing) radius else 0.dp
    val corners = RoundedCornerShape(
        topStart = leadingRadius,
        bottomStart = leadingRadius,
        topEnd = trailingRadius,
        bottomEnd = trailingRadius,
    )
    // extendLeft comes before fillMaxWidth, so the fill and background cover the widened width as
    // well.
    Box(
        modifier = Modifier
            // Kos, ki se stika z levim sosedom, sega 7 dp cez levo mejo.
            .extendLeft(if (shape.joinsLeft) 7.dp else 0.dp)
            .fillMaxWidth()
            .heightIn(min = 16.dp)
            .background(
                color = if (selected) color else color.copy(alpha = 0.32f),
                shape = corners,
            )
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Unselected text is the chip colour blended 35% toward white.
        Text(
            text = text,
            color = if (selected) AppTheme.ink else lerp(color, Color.White, 0.35f),
            fontSize = 9.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

// Izmeri vsebino za `amount` sirse in jo premakne za toliko v levo.
private fun Modifier.extendLeft(amount: Dp): Modifier =
    if (amount == 0.dp) this else layout { measurable, constraints ->
        val px = amount.roundToPx()
        // Only a bounded width is widened by px on both limits. An unbounded width passes through
        // unchanged.
        val placeable = measurable.measure(
            if (constraints.hasBoundedWidth)
                constraints.copy(
                    minWidth = constraints.minWidth + px,
                    maxWidth = constraints.maxWidth + px,
                )
            else constraints
        )
        // The parent sees the original slot width, not the widened one. At 7 dp and density 2.5,
        // px is 18, so a 40 px slot measures 58 and still reports 40. The max with minWidth keeps
        // the reported size within the constraints.
        layout(max(placeable.width - px, constraints.minWidth), placeable.height) {
            // The negative x draws the first px pixels left of the slot, over the left neighbour's
            // area.
            placeable.place(-px, 0)
        }
    }
