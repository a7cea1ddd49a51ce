/*
 * Splits a flat form field list into titled groups and maps group colour names to Compose colours.
 */
package si.brarovel.app.features.stranka

import androidx.compose.ui.graphics.Color
import si.brarovel.app.core.models.FormField
import si.brarovel.app.core.ui.AppTheme

internal class FormFieldGroup(val id: String, val title: String?, val color: String?) {
    val fields = mutableListOf<FormField>()

    companion object {
        fun make(fields: List<FormField>): List<FormFieldGroup> {
            // Fields before the first section go here, so [a, section S, b] gives "uvod"[a] and
            // S[b].
            val groups = mutableListOf(FormFieldGroup("uvod", null, null))
            for (f in fields) {
                // Section markers open a group and are never kept as fields; a null label becomes
                // "", so empty sections still pass the filter.
                if (f.type == "section") groups.add(FormFieldGroup(f.id, f.label ?: "", f.color))
                else groups.last().fields.add(f)
            }
            // Prazna uvodna skupina (brez polj pred prvim predelkom) se izpusti.
            return groups.filter { !(it.fields.isEmpty() && it.title == null) }
        }

        // Any other name, including null, falls back to AppTheme.accent.
        fun tint(name: String?): Color = when (name) {
            "modra" -> Color(0xFF38BDF8)
            "zelena" -> Color(0xFF34D399)
            "jantar" -> Color(0xFFFBBF24)
            "rdeca" -> Color(0xFFF87171)
            "siva" -> Color.White.copy(alpha = 0.6f)
            else -> AppTheme.accent
        }
    }
}
