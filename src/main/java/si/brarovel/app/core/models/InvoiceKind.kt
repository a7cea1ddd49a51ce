/*
 * Serializable invoice kinds, each paired with a display label; serialization uses the constant
 * name, not the label.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class InvoiceKind(val label: String) { ARA("Ara"), KONCNI("Končni račun"), STORNO("Storno") }
