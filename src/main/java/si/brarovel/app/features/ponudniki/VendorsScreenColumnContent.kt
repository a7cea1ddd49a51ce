/*
 * Shows the vendor directory inside a column: an add button that sets the caller-owned adding
 * flag, any error message, then a loading row, an empty notice or vendors grouped by category.
 */
package si.brarovel.app.features.ponudniki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import si.brarovel.app.core.models.Vendor
import si.brarovel.app.core.models.VendorCategory
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SectionTitle

@Composable
internal fun ColumnScope.VendorsScreenColumnContent(
    adding: MutableState<Boolean>,
    error: MutableState<String?>,
    vendors: MutableState<List<Vendor>?>,
) {
    PrimaryButton("Dodaj ponudnika", onClick = { adding.value = true })
    error.value?.let { ErrorNote(it) }
    val list = vendors.value
    // A loaded list takes priority; the loading row appears only while the list is null and no
    // error is set, so a failed load shows just the error note.
    when {
        list != null ->
            if (list.isEmpty()) {
                EmptyState("Imenik je prazen.")
            } else {
                // Sections follow VendorCategory's declaration order, and categories without
                // vendors get no section.
                VendorCategory.entries.forEach { cat ->
                    val items = list.filter { it.category == cat }
                    if (items.isNotEmpty()) {
                        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                            // The count is passed as text, e.g. "3" for three vendors.
                            SectionTitle(cat.label, "${items.size}")
                            DividedList(items) { VendorRow(it) }
                        }
                    }
                }
            }

        error.value == null -> LoadingRow()
    }
}
