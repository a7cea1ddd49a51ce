/*
 * Serializable form definition; an absent slug, description or fields list decodes as null or an
 * empty list.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class FormTemplate(
    val id: String,
    val slug: String? = null,
    val title: String,
    val description: String? = null,
    val fields: List<FormField> = emptyList(),
)
