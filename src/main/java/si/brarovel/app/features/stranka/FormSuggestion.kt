/*
 * Holds one suggestion: an id, a title and an optional subtitle that is null unless given.
 */
package si.brarovel.app.features.stranka

internal data class FormSuggestion(
    val id: String,
    val title: String,
    val subtitle: String? = null,
)
