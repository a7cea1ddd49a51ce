package si.brarovel.app.features.koledar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.ui.AppTheme

private val CELL_HEIGHT = 68.dp

// Six weeks of seven day cells each.
@Composable
private fun MonthCells(
    cursor: MonthCursor,
    data: MonthData,
    selection: DaySelection?,
) {
    val grid = cursor.grid
    // Read once so every cell compares against the same day.
    val today = todayKey()

    // Grid jerca: hairline teče med celicami, ozadje zapolni vrzeli.
    Column(
        Modifier.fillMaxWidth().background(AppTheme.hairline),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        for (r in 0 until 6) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                for (col in 0 until 7) {
                    // Row-major index: row 2, column 3 gives 17. The grid must hold at least 42
                    // keys, or this lookup fails.
                    val i = r * 7 + col
                    val key = grid[i]
                    // previousKey is null only for the very first cell. A column-0 cell gets the
                    // last key of the row above. inMonth is a prefix match against cursor.key.
                    DayCell(
                        key = key,
                        index = col,
                        previousKey = grid.getOrNull(i - 1),
                        inMonth = key.startsWith(cursor.key),
                        isToday = key == today,
                        data = data,
                        selected = selection?.contains(key) == true,
                        modifier = Modifier.weight(1f).height(CELL_HEIGHT),
                    )
                }
            }
        }
    }
}
