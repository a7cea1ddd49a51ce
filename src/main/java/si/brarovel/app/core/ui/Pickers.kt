/*
 * Styled form fields that show a value in a tappable row and, on tap, open a platform time dialog,
 * a platform date dialog or a dropdown menu. Each picked value goes back through onChange, and the
 * row shows whatever value the caller passes in next. SelectField keeps only whether its menu is
 * open.
 */
package si.brarovel.app.core.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun TimeField(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, placeholder: String = "Izberite uro", clearable: Boolean = true) {
    val context = LocalContext.current
    Row(
        modifier = modifier.fillMaxWidth().clip(AppTheme.fieldShape).clickable(enabled = enabled) {
            // Non-numeric pieces are dropped, so an empty or unparsable value leaves the list
            // empty and the dialog opens at 18:00. For example, "9:05" becomes [9, 5].
            val parts = value.split(":").mapNotNull { it.toIntOrNull() }
            // The final true selects 24-hour mode. The result is zero-padded, so picking 7:30
            // reports "07:30".
            val dialog = TimePickerDialog(context, android.R.style.Theme_DeviceDefault_Dialog_Alert, { _, hour, minute ->
                onChange(String.format("%02d:%02d", hour, minute))
            }, parts.getOrNull(0) ?: 18, parts.getOrNull(1) ?: 0, true)
            // Clearing reports an empty string, which makes the row fall back to the placeholder.
            if (clearable) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Počisti") { _, _ -> onChange("") }
            dialog.show()
        }.brarovelField(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Grey text marks either an unset value or a disabled field. White is used only for a set
        // value on an enabled field.
        Text(value.ifEmpty { placeholder }, modifier = Modifier.weight(1f), color = if (value.isEmpty() || !enabled) AppTheme.mist else Color.White, style = T.body)
        Icon(Icons.Outlined.Schedule, null, modifier = Modifier.size(20.dp), tint = AppTheme.mist)
    }
}

@Composable
fun DateField(date: LocalDate?, onChange: (LocalDate?) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, placeholder: String = "Izberite dan", clearable: Boolean = false, minDate: LocalDate? = null) {
    val context = LocalContext.current
    Row(
        modifier = modifier.fillMaxWidth().clip(AppTheme.fieldShape).clickable(enabled = enabled) {
            // With no date chosen yet, the dialog opens on today's date.
            val start = date ?: LocalDate.now()
            // The platform picker counts months from zero. Picking March gives month 2, which
            // becomes LocalDate month 3, and the initial month is shifted back by one to match.
            val dialog = DatePickerDialog(context, android.R.style.Theme_DeviceDefault_Dialog_Alert, { _, year, month, day ->
                onChange(LocalDate.of(year, month + 1, day))
            }, start.year, start.monthValue - 1, start.dayOfMonth)
            dialog.datePicker.firstDayOfWeek = java.util.Calendar.MONDAY
            // The minimum is midnight of minDate in the device time zone, converted to epoch
            // milliseconds. This keeps the whole of that day selectable while earlier days are
            // blocked.
            if (minDate != null) dialog.datePicker.minDate = minDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Clearing is off by default here. When it is on, it reports null, which brings back
            // the placeholder.
            if (clearable) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Počisti") { _, _ -> onChange(null) }
            dialog.show()
        }.brarovelField(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null date shows the placeholder in grey. Unlike TimeField, the colour does not change
        // when the field is disabled.
        Text(date?.let { SL.date(it) } ?: placeholder, modifier = Modifier.weight(1f), color = if (date == null) AppTheme.mist else Color.White, style = T.body)
        Icon(Icons.Outlined.CalendarMonth, null, modifier = Modifier.size(20.dp), tint = AppTheme.mist)
    }
}

@Composable
fun <T> SelectField(value: T, options: List<T>, label: (T) -> String, onChange: (T) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The remembered flag survives recomposition, so the menu stays open until an item is picked
    // or the menu is dismissed.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the field row.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.fillMaxWidth().clip(AppTheme.fieldShape).clickable(enabled = enabled) { open = true }.brarovelField(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label(value), Modifier.weight(1f), style = T.body)
            Icon(Icons.Outlined.ExpandMore, null, modifier = Modifier.size(20.dp), tint = AppTheme.mist)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = AppTheme.nightSoft) {
            // The current value is found by equality and drawn in the accent colour. Clicking any
            // item closes the menu first and then reports that item, even if it is the current
            // value.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(label(option), color = if (option == value) AppTheme.accent else Color.White, style = T.body) }, onClick = {
                    open = false
                    onChange(option)
                })
            }
        }
    }
}
