package si.brarovel.app.core.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A JSON object body from key-value pairs. Values: String, numbers, Boolean, null, lists,
 * JsonElement, enums (by name); anything else is sent as its text (LocalDate → "2026-05-17").
 * Never returns null; the type is nullable only to fit callers that write `?: JsonObject(...)`.
 */
fun body(vararg pairs: Pair<String, Any?>): JsonElement? =
    JsonObject(pairs.associate { (key, value) -> key to jsonValue(value) })

private fun jsonValue(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Enum<*> -> JsonPrimitive(value.name)
    is Iterable<*> -> JsonArray(value.map { jsonValue(it) })
    else -> JsonPrimitive(value.toString())
}

/** The text of [key] when this is an object holding a non-null primitive there, else null. */
fun JsonElement.str(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull
