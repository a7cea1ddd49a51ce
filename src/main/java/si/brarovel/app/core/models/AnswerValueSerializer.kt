/*
 * Converts answers to and from JSON through JsonElement trees, so it works only with a JSON
 * encoder or decoder, and any other format fails at the cast. fromJson infers the variant from the
 * element's shape, toJson maps each variant back, and file entries go through FormFile's
 * serializer via Api.json.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

import si.brarovel.app.core.api.Api

object AnswerValueSerializer : KSerializer<AnswerValue> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): AnswerValue {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        return fromJson(element)
    }

    fun fromJson(element: JsonElement): AnswerValue = when (element) {
        is JsonNull -> AnswerValue.Empty
        is JsonPrimitive -> when {
            // The string check comes first, so a quoted "true" or "3" stays Text, while an
            // unquoted true becomes Flag and an unquoted 3 becomes Number(3.0).
            element.isString -> AnswerValue.Text(element.content)
            element.booleanOrNull != null -> AnswerValue.Flag(element.booleanOrNull!!)
            element.doubleOrNull != null -> AnswerValue.Number(element.doubleOrNull!!)
            else -> AnswerValue.Text(element.content)
        }
        is JsonArray -> {
            // Disambiguate list-of-text vs list-of-file-objects
            if (element.any { it !is JsonPrimitive }) {
                // A single non-primitive item sends the whole array down the file path, and if any
                // item fails to decode as FormFile, the entire answer becomes Empty.
                try {
                    AnswerValue.Files(element.map { Api.json.decodeFromJsonElement(FormFile.serializer(), it) })
                } catch (e: Throwable) {
                    AnswerValue.Empty
                }
            } else {
                // An empty array lands here as an empty TextList, so an empty Files value written
                // by toJson reads back as TextList; a null item becomes the text "null".
                AnswerValue.TextList(element.map { it.jsonPrimitive.content })
            }
        }
        is JsonObject -> AnswerValue.Empty
    }

    fun toJson(value: AnswerValue): JsonElement = when (value) {
        is AnswerValue.Text -> JsonPrimitive(value.value)
        is AnswerValue.Number -> JsonPrimitive(value.value)
        is AnswerValue.Flag -> JsonPrimitive(value.value)
        is AnswerValue.TextList -> JsonArray(value.value.map { JsonPrimitive(it) })
        is AnswerValue.Files -> JsonArray(value.value.map { Api.json.encodeToJsonElement(FormFile.serializer(), it) })
        is AnswerValue.Empty -> JsonNull
    }

    override fun serialize(encoder: Encoder, value: AnswerValue) {
        (encoder as JsonEncoder).encodeJsonElement(toJson(value))
    }
}
