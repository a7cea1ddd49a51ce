package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.models.VendorCategory

/** Reference to the sheet's save function, bound to all of its form state. */
internal class NewVendorSheetSaveAction(
    private val scope: CoroutineScope,
    private val onDone: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val categoryState: MutableState<VendorCategory>,
    private val instagramState: MutableState<String>,
    private val websiteState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val isRecommendedState: MutableState<Boolean>,
    private val notServedState: MutableState<Boolean>,
    private val isActiveState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) : () -> Unit {
    /**
     * State holders are passed rather than values, so the save sees whatever the form holds when
     * invoked, not at construction.
     */
    override fun invoke() {
        // Arguments are positional and many share a type (nine String, four Boolean states), so a
        // swapped pair still compiles.
        newVendorSheetSave(
            scope,
            onDone,
            busyState,
            nameState,
            categoryState,
            instagramState,
            websiteState,
            cityState,
            emailState,
            phoneState,
            descriptionState,
            noteState,
            isRecommendedState,
            notServedState,
            isActiveState,
            errorState,
        )
    }
}
