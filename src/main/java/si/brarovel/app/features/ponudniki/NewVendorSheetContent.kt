/*
 * Renders a stateless add-vendor form inside a Column, so fields appear top to bottom in call
 * order. Every value arrives as a parameter, and each edit is only reported through its matching
 * callback. The caller holds all the state and must pass updated values back before anything on
 * screen changes. Submitting only calls potrdi; saving and error reporting come back in through
 * shranjujem and napaka.
 */
package si.brarovel.app.features.ponudniki

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import si.brarovel.app.core.models.VendorCategory
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SelectField
import si.brarovel.app.core.ui.ToggleRow

/** Vsebina spodnje lista: novo ime najprej, nato panoga (ki določi, ali se prikaže "ne hodimo"). */
@Composable
internal fun ColumnScope.NewVendorSheetContent(
    ime: String,
    panoga: VendorCategory,
    instagram: String,
    spletna: String,
    kraj: String,
    eMail: String,
    telefon: String,
    opis: String,
    opomba: String,
    priporocamo: Boolean,
    neHodimo: Boolean,
    izpostavljeno: Boolean,
    shranjujem: Boolean,
    napaka: String?,
    vnesiIme: (String) -> Unit,
    vnesiPanogo: (VendorCategory) -> Unit,
    vnesiInstagram: (String) -> Unit,
    vnesiSpletno: (String) -> Unit,
    vnesiKraj: (String) -> Unit,
    vnesiEMail: (String) -> Unit,
    vnesiTelefon: (String) -> Unit,
    vnesiOpis: (String) -> Unit,
    vnesiOpomba: (String) -> Unit,
    vnesiPriporocamo: (Boolean) -> Unit,
    vnesiNeHodimo: (Boolean) -> Unit,
    vnesiIzpostavljeno: (Boolean) -> Unit,
    potrdi: () -> Unit,
) {
    // A null napaka renders nothing; when set, the note sits above the name field.
    napaka?.let { ErrorNote(it) }
    // KeyboardCapitalization.Words is only a keyboard hint; casing isn't enforced.
    LabeledField("Ime") { BrarovelTextField(value = ime, onValueChange = vnesiIme, capitalization = KeyboardCapitalization.Words) }
    // Options follow VendorCategory.entries declaration order.
    LabeledField("Panoga") { SelectField(value = panoga, options = VendorCategory.entries, label = { v: VendorCategory -> v.label }, onChange = vnesiPanogo) }
    LabeledField("Instagram") { Plain(instagram, vnesiInstagram, "@profil") }
    LabeledField("Spletna stran") { Plain(spletna, vnesiSpletno, "https://", KeyboardType.Uri) }
    LabeledField("Kraj") { Plain(kraj, vnesiKraj, "Gorenjska") }
    // Email and phone name keyboardType explicitly so they can leave out the third positional
    // argument the other fields pass.
    LabeledField("E-naslov") { Plain(eMail, vnesiEMail, keyboardType = KeyboardType.Email) }
    LabeledField("Telefon") { Plain(telefon, vnesiTelefon, keyboardType = KeyboardType.Phone) }
    LabeledField("Opis (vidijo ga pari)") {
        // minLines only sets the starting height; it does not limit how much text can be entered.
        BrarovelTextField(
            value = opis,
            onValueChange = vnesiOpis,
            minLines = 3,
        )
    }
    LabeledField("Interna opomba") { BrarovelTextField(value = opomba, onValueChange = vnesiOpomba, minLines = 3) }

    ToggleRow("Priporočamo", priporocamo, vnesiPriporocamo)
    // »Ne hodimo« smiselno le za lokacije
    if (panoga == VendorCategory.LOKACIJA) {
        // Hiding this row does not reset neHodimo, so a value set earlier stays in the caller's
        // state after switching category.
        ToggleRow("Tja ne hodimo (transport)", neHodimo, vnesiNeHodimo)
    }
    ToggleRow("Objavljen na javni strani", izpostavljeno, vnesiIzpostavljeno)

    // The button is disabled while saving, which blocks repeated submits. The name must also have
    // at least two characters after trimming: " A " trims to "A" and stays disabled, while "Ab"
    // enables it.
    PrimaryButton(
        text = if (shranjujem) "Shranjujem…" else "Dodaj ponudnika",
        onClick = potrdi,
        enabled = !shranjujem && ime.trim().length >= 2,
    )
}
