/*
 * Holds one form answer as a closed set of variants, with Empty for no answer. isEmpty decides
 * whether the answer counts as given, and display turns it into one line of text, falling back to
 * a dash.
 */
package si.brarovel.app.core.models

import java.text.NumberFormat

import kotlinx.serialization.Serializable
import si.brarovel.app.core.ui.SL

@Serializable(with = AnswerValueSerializer::class)
sealed class AnswerValue {
    data class Text(val value: String) : AnswerValue()
    data class Number(val value: Double) : AnswerValue()
    data class Flag(val value: Boolean) : AnswerValue()
    data class TextList(val value: List<String>) : AnswerValue()
    data class Files(val value: List<FormFile>) : AnswerValue()
    data object Empty : AnswerValue()

    /**
     * A false Flag counts as unanswered while every Number counts as given; a TextList with no
     * items or only blank items is empty.
     */
    val isEmpty: Boolean
        get() = when (this) {
            is Text -> value.isBlank()
            is Number -> false
            is Flag -> !value
            is TextList -> value.all { it.isBlank() }
            is Files -> value.isEmpty()
            is Empty -> true
        }

    val display: String
        get() = when (this) {
            is Text -> value.ifEmpty { "—" }
            is Number -> NumberFormat.getInstance(SL.locale).format(value)
            is Flag -> if (value) "Da" else "Ne"
            is TextList -> value.filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "—" }
            is Files -> value.joinToString(" · ") { it.name }.ifEmpty { "—" }
            is Empty -> "—"
        }
}
