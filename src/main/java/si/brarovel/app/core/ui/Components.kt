/*
 * Builds the app's reusable Compose pieces from the AppTheme palette and shapes. Both button kinds
 * route through buttonPadding and ButtonContent, so one compact flag changes minimum height,
 * padding and label size together. ErrorNote and OkNote differ only in the icon and colors they
 * hand to the private Note, and ErrorList reuses ErrorNote. None of these components keeps state
 * of its own: checked values, selected indexes and item lists come from the caller, and every
 * change goes back out through a callback that the caller must apply.
 */
package si.brarovel.app.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shared UI components.

/** Label of a confirming text button. */
internal val OkButtonContent: @Composable RowScope.() -> Unit = { Text("V redu", color = AppTheme.accent) }

/** A vertically scrolling page with side padding and even spacing between children. */
@Composable
fun PageScroll(
    modifier: Modifier = Modifier,
    spacing: Dp = 16.dp,
    topPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // moves with it; the 32dp bottom padding leaves space below the last child at the end of the
    // scroll.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = topPadding, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** Filled accent button; [loading] shows a spinner and disables it. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    icon: ImageVector? = null,
    loading: Boolean = false,
) {
    // Example: compact gives a minimum height of 36dp instead of 48dp, and fullWidth adds
    // fillMaxWidth after the caller's modifier. While loading, the button is disabled even when
    // enabled is true, so onClick cannot fire again while the spinner shows, and the disabled
    // colors (accent at 35% alpha) apply.
    Button(
        onClick = onClick,
        modifier = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier).heightIn(min = if (compact) 36.dp else 48.dp),
        enabled = enabled && !loading,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = AppTheme.accent,
            contentColor = AppTheme.ink,
            disabledContainerColor = AppTheme.accent.copy(alpha = 0.35f),
            disabledContentColor = AppTheme.ink.copy(alpha = 0.7f),
        ),
        contentPadding = buttonPadding(compact),
    ) {
        // ink is passed so the spinner matches the dark label drawn on the accent fill.
        ButtonContent(text, icon, loading, compact, AppTheme.ink)
    }
}

/** Outlined button on a transparent background; [destructive] makes it red. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    destructive: Boolean = false,
    icon: ImageVector? = null,
) {
    // One color drives the label, the icon and, at 40% alpha, the disabled state; destructive also
    // swaps the border for red at 50% alpha.
    val color = if (destructive) AppTheme.red else Color.White
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier).heightIn(min = if (compact) 36.dp else 48.dp),
        enabled = enabled,
        shape = CircleShape,
        border = BorderStroke(1.dp, if (destructive) AppTheme.red.copy(alpha = 0.5f) else AppTheme.ghostBorder),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = color,
            disabledContentColor = color.copy(alpha = 0.4f),
        ),
        contentPadding = buttonPadding(compact),
    ) {
        // loading is fixed to false because this button has no spinner state.
        ButtonContent(text, icon, false, compact, color)
    }
}

/**
 * Example: compact gives 14dp at the sides and 6dp top and bottom, otherwise 22dp and 12dp; this
 * pairs with the 36dp or 48dp minimum height the buttons set.
 */
private fun buttonPadding(compact: Boolean): PaddingValues =
    if (compact) PaddingValues(horizontal = 14.dp, vertical = 6.dp) else PaddingValues(horizontal = 22.dp, vertical = 12.dp)

@Composable
private fun ButtonContent(text: String, icon: ImageVector?, loading: Boolean, compact: Boolean, color: Color) {
    // The spinner wins over the icon: when both are given, only the spinner is drawn, followed by
    // the same 8dp gap.
    if (loading) {
        CircularProgressIndicator(Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        // A null content description marks the icon as decorative, so the label alone carries its
        // meaning.
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    // The label takes the button's content color, not color, which only tints the spinner; one
    // line with an ellipsis keeps a long label from growing the button taller.
    Text(
        text,
        style = (if (compact) T.footnote else T.subheadline).copy(fontWeight = FontWeight.SemiBold),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A field with a label above and an optional hint below. */
@Composable
fun LabeledField(label: String, hint: String? = null, content: @Composable () -> Unit) {
    // Label, content and hint stack with 6dp between them; a null hint adds neither a row nor a
    // gap.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = AppTheme.mist, style = T.footnote.copy(fontWeight = FontWeight.Medium))
        content()
        hint?.let { Text(it, color = AppTheme.mist, style = T.caption) }
    }
}

@Composable
private fun Note(message: String, icon: ImageVector, hue: Color, text: Color) {
    // Fill and border use the same shape so the 10% tint and the 40% outline share the rounded
    // edge; the icon gets the full hue while the message uses the lighter text color.
    Row(
        Modifier
            .fillMaxWidth()
            .background(hue.copy(alpha = 0.1f), AppTheme.fieldShape)
            .border(1.dp, hue.copy(alpha = 0.4f), AppTheme.fieldShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = hue)
        Text(message, color = text, style = T.subheadline)
    }
}

/** An error message in a red box. */
@Composable
fun ErrorNote(message: String) = Note(message, Icons.Outlined.ErrorOutline, AppTheme.red, AppTheme.redText)

/** A confirmation in a green box. */
@Composable
fun OkNote(message: String) = Note(message, Icons.Outlined.CheckCircle, AppTheme.green, AppTheme.greenText)

/** Several errors in one box, one per line; nothing when the list is empty. */
@Composable
fun ErrorList(errors: List<String>) {
    // Joining with newlines puts each message on its own line inside one box instead of stacking
    // several boxes.
    if (errors.isNotEmpty()) ErrorNote(errors.joinToString("\n"))
}

/** Quiet centered text for an empty list. */
@Composable
fun EmptyState(message: String) {
    Text(
        message,
        Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp, horizontal = 12.dp),
        color = AppTheme.mist,
        style = T.subheadline,
        textAlign = TextAlign.Center,
    )
}

/** A spinner row while a list loads. */
@Composable
fun LoadingRow() {
    // The 24dp padding on all sides gives the row a fixed height while the list has no items to
    // show.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(Modifier.size(22.dp), color = AppTheme.accent, strokeWidth = 2.dp)
    }
}

/** A spinner in the middle of the available space. */
@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = AppTheme.accent, strokeWidth = 2.dp)
    }
}

/** Small accent capitals above a block. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    // The locale argument decides the case rules for letters whose uppercase form differs by
    // language.
    Text(text.uppercase(SL.locale), modifier, color = AppTheme.accent, style = T.eyebrow)
}

/** A section heading with an optional quiet note on the right. */
@Composable
fun SectionTitle(title: String, trailing: String? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // weight with fill = false lets a long title shrink to make room for the trailing note
        // without stretching a short one; bottom alignment lines up the two texts, which use
        // different sizes.
        Text(title, Modifier.weight(1f, fill = false), style = T.title3)
        trailing?.let { Text(it, Modifier.padding(start = 12.dp), color = AppTheme.mist, style = T.subheadline) }
    }
}

/** The explanatory paragraph at the top of a page. */
@Composable
fun PageIntro(text: String) {
    Text(text, color = AppTheme.mist, style = T.subheadline)
}

/** A one-pixel divider line. */
@Composable
fun Hairline() {
    HorizontalDivider(thickness = 1.dp, color = AppTheme.hairline)
}

/** A small pill with a status text. */
@Composable
fun Badge(text: String, tone: BadgeTone = BadgeTone.Gray, modifier: Modifier = Modifier) {
    // Fill and border share CircleShape, which makes the pill; padding comes last so it sits
    // inside the border, and one line keeps every badge the same height.
    Text(
        text,
        modifier
            .background(tone.fill, CircleShape)
            .border(1.dp, tone.border, CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = tone.text,
        style = T.caption2.copy(fontWeight = FontWeight.SemiBold),
        maxLines = 1,
    )
}

/** A selectable pill. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple stays inside the pill. A selected chip gets
    // a solid accent fill with ink text; the others stay transparent with a faint outline and
    // white text.
    Text(
        text,
        Modifier
            .clip(CircleShape)
            .background(if (selected) AppTheme.accent else Color.Transparent)
            .border(1.dp, if (selected) AppTheme.accent else AppTheme.hairlineStrong, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) AppTheme.ink else Color.White,
        style = T.footnote.copy(fontWeight = FontWeight.Medium),
        maxLines = 1,
    )
}

/** A horizontally scrolling row of chips, one of them selected. */
@Composable
fun ChipRow(items: List<String>, selectedIndex: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip reports only its own index, and selection comes from comparing with
        // selectedIndex, so an index outside the list leaves every chip unselected.
        items.forEachIndexed { i, label -> Chip(label, i == selectedIndex) { onSelect(i) } }
    }
}

/** Rows in one card, separated by hairlines. */
@Composable
fun <Item> DividedList(items: List<Item>, content: @Composable (Item) -> Unit) {
    // clip before background keeps the fill inside the rounded card corners, and the border is
    // drawn on top with the same shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(AppTheme.cardShape)
            .background(AppTheme.nightSoft)
            .border(1.dp, AppTheme.hairline, AppTheme.cardShape),
    ) {
        // A hairline goes before every row except the first, so n items get n - 1 dividers and
        // none at the card edges; for example, three items give row, line, row, line, row.
        items.forEachIndexed { i, item ->
            if (i > 0) Hairline()
            content(item)
        }
    }
}

/** A label with a switch; the whole row toggles. */
@Composable
fun ToggleRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Tapping anywhere in the row sends the inverted value, and the switch sends its own new value
    // through the same callback. Neither one changes checked here, so the caller must store the
    // new value for the switch to move.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = T.body)
        // Unchecked, the switch gets a mist thumb on the page color with a faint border; checked,
        // an ink thumb on the accent track.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = AppTheme.ink,
                checkedTrackColor = AppTheme.accent,
                uncheckedThumbColor = AppTheme.mist,
                uncheckedTrackColor = AppTheme.night,
                uncheckedBorderColor = AppTheme.hairlineStrong,
            ),
        )
    }
}
