/*
 * Defines one serializable form field, with a check of whether it shows given the current answers,
 * and flags for layout types and paired-name types.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class FormField(
    val id: String,
    val type: String,
    val label: String? = null,
    val required: Boolean? = null,
    val options: List<String>? = null,
    val help: String? = null,
    val color: String? = null,
    val showWhen: ShowWhen? = null,
    val defaultValue: String? = null
) {
    @Serializable
    data class ShowWhen(
        val field: String,
        val equals: String
    )

    fun isVisible(answers: Map<String, AnswerValue>): Boolean {
        if (showWhen == null) return true
        /**
         * A missing or non-Text controlling answer hides the field; the text is trimmed, then
         * compared case-sensitively, so " yes " matches "yes".
         */
        val v = answers[showWhen.field] as? AnswerValue.Text ?: return false
        return v.value.trim() == showWhen.equals
    }

    val isLayout: Boolean
        get() = type == "divider" || type == "section" || type == "slike"

    val isPair: Boolean
        get() = type == "fullname" || type == "doublename"
}
