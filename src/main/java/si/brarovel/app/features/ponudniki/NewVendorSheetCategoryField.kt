package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.VendorCategory
import si.brarovel.app.core.ui.SelectField

/** Category — uses the shared [SelectField] over all [VendorCategory] entries. */
internal class NewVendorSheetCategoryField(private val categoryState: MutableState<VendorCategory>) :
    @Composable () -> Unit {
    @Composable override fun invoke() {
        val category = categoryState.value
        val onCategorySelect = { v:VendorCategory -> categoryState.value = v }
        // Options follow VendorCategory.entries declaration order, so adding or reordering enum
        // constants changes the list shown; each needs a label.
        SelectField(
            current = category,
            options = VendorCategory.entries,
            label = { v:VendorCategory -> v.label },
            onSelect = onCategorySelect,
        )
    }
}
