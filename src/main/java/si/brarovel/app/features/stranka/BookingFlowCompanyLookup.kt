/*
 * Shows a row with a VAT-id text field and a compact button that starts lookupCompany in the given
 * coroutine scope. All data is held in MutableState objects owned by the caller. The field edits
 * vatId, and the lookup receives the holders for vatId, name, companyAddress, lookingUp and
 * errors. The button reads lookingUp to switch its label and to disable itself.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.GhostButton

/**
 * The caller creates and keeps every state holder, so values outlive recompositions of this row.
 */
internal class BookingFlowCompanyLookup(
    private val vatId: MutableState<String>,
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val companyAddress: MutableState<String>,
    private val lookingUp: MutableState<Boolean>,
    private val errors: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This String delegate hides the vatId property inside the Row lambda.
            var vatId by vatId
            BrarovelTextField(
                value = vatId,
                onValueChange = { vatId = it },
                modifier = Modifier.weight(1f),
                placeholder = "SI12345678",
                keyboardType = KeyboardType.Ascii,
                capitalization = KeyboardCapitalization.Characters,
            )
            // The button is disabled while lookingUp is true or the VAT id is blank, for example "
            // ". Its label shows "…" during a lookup.
            GhostButton(
                text = if (lookingUp.value) "…" else "Poišči",
                enabled = !lookingUp.value && vatId.isNotBlank(),
                compact = true,
                onClick = {
                    scope.launch {
                        // The launch block passes the state holders themselves, with vatId
                        // qualified by the class name to get past the local String delegate.
                        lookupCompany(
                            companyLoading = lookingUp,
                            errors = errors,
                            vatId = this@BookingFlowCompanyLookup.vatId,
                            companyName = name,
                            companyAddress = companyAddress,
                        )
                    }
                },
            )
        }
    }
}
