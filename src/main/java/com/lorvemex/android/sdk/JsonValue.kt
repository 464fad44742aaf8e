/*
 * Models JSON as a closed set of value kinds and converts between them and org.json types.
 * Encoding goes through writeJson, which writes each value into one shared JSONStringer, recursing
 * into children, and returns the first JSONException wrapped as an Error instead of throwing.
 * toJsonString calls writeJson for arrays and objects and formats scalars itself. Decoding parses
 * text with JSONTokener, then fromJavaValue maps the org.json result into this tree recursively,
 * turning unrecognised or unreadable values into JsonNull.
 */
package com.lorvemex.android.sdk

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer
import org.json.JSONTokener

sealed class JsonValue {
    object JsonNull : JsonValue()
    class JsonString(val text: String) : JsonValue()
    class JsonNumber(val number: Double) : JsonValue() {
    }
    class JsonBoolean(val value: Boolean) : JsonValue() {
    }
    class JsonArray(val items: Array<JsonValue>) : JsonValue()
    class JsonObject(val members: Map<String, JsonValue>) : JsonValue() {
    }

    /**
     * Scalars skip the stringer: a string comes back as its bare text with no quotes, and a number
     * uses Double.toString, so 3 becomes "3.0". Arrays and objects are written into a fresh
     * JSONStringer, whose text is returned only if writeJson succeeded.
     */
    fun toJsonString(): Result<String, Error> {
        return when (this) {
            is JsonNull -> Result.Success("null")
            is JsonString -> Result.Success(text)
            is JsonNumber -> Result.Success(number.toString())
            is JsonBoolean -> Result.Success(value.toString())
            is JsonArray,
            is JsonObject -> JSONStringer().let { jsonStringer ->
                when (val result = writeJson(jsonStringer)) {
                    is Result.Success -> Result.Success(jsonStringer.toString())
                    is Result.Failure -> Result.Failure(result.error)
                }
            }
        }
    }

    fun writeJson(jsonStringer: JSONStringer): Result<Unit, Error> {
        // For arrays and objects the fold carries the first error, and once acc is non-null later
        // children are not written. For items [a, bad, c], a is written, bad fails, c is skipped,
        // endArray still runs, and bad's error is returned.
        val writeJsonError = when (this) {
            is JsonNull -> jsonStringer.guard { value(null) }
            is JsonString -> jsonStringer.guard { value(text) }
            is JsonNumber -> jsonStringer.guard { value(number) }
            is JsonBoolean -> jsonStringer.guard { value(value) }
            is JsonArray -> { jsonStringer.guard { array() } ?:
                items.fold(null as Error?) { acc, item ->
                    acc ?: item.writeJson(jsonStringer).let {
                        if (it is Result.Failure) it.error else null
                    }
                }.let { itemError ->
                    // The array is closed even after a failed item; the item's error wins.
                    val endError = jsonStringer.guard { endArray() }
                    itemError ?: endError
                }
            }
            is JsonObject -> jsonStringer.guard { `object`() } ?:
                members.entries.fold(null as Error?) { acc, (key, member) ->
                    acc ?: jsonStringer.guard { this.key(key) }.let { keyError ->
                        // The member is written even if its key failed; the key's error wins.
                        val memberError = member.writeJson(jsonStringer).let {
                            if (it is Result.Failure) it.error else null
                        }
                        keyError ?: memberError
                    }
                }.let { memberError ->
                    // The object is closed even after a failed member; the member's error wins.
                    val endError = jsonStringer.guard { endObject() }
                    memberError ?: endError
                }
        }
        return if (writeJsonError == null) Result.Success(Unit) else Result.Failure(writeJsonError)
    }

    /**
     * Runs one stringer call and returns null on success. A JSONException becomes an Error tied to
     * this value, and any other throwable is rethrown unchanged.
     */
    private fun JSONStringer.guard(block: JSONStringer.() -> Unit): Error? {
        return try {
            block(this)
            null
        } catch (e: Throwable) {
            if (e !is JSONException) throw e
            Error.ParserEncodingJSONException.create(this@JsonValue, e)
        }
    }

    companion object JsonValueFactory {
        /** @param `value` is one of: `null`, [JSONObject.NULL], [String], [Int], [Long], [Double], [Boolean],
         * [JSONObject], or [JSONArray]; anything else becomes [JsonNull]
         */
        fun fromJavaValue(value: Any?): JsonValue {
            // Only Int, Long and Double count as numbers, so a Float falls to JsonNull. A Long
            // above 2^53 loses precision once it becomes a Double.
            return when (value) {
                is JSONObject -> {
                    val members = mutableMapOf<String, JsonValue>()
                    // A key whose lookup throws is still kept and maps to JsonNull.
                    // JSONObject.NULL also reaches JsonNull, through the else branch.
                    value.keys().forEach { key ->
                        members[key] = fromJavaValue(try {
                            value.get(key)
                        } catch (e: JSONException) { null })
                    }
                    JsonObject(members)
                }
                is JSONArray -> {
                    JsonArray(Array(value.length()) { i ->
                        fromJavaValue(try {
                            value.get(i)
                        } catch (e: JSONException) { null })
                    })
                }
                is String -> JsonString(value)
                is Boolean -> JsonBoolean(value)
                is Int -> JsonNumber(value.toDouble())
                is Long -> JsonNumber(value.toDouble())
                is Double -> JsonNumber(value)
                else -> JsonNull
            }
        }

        fun parseJson(string: String): Result<JsonValue, Error> {
            val parsed = try {
                // nextValue reads a single value. On a JSONException the function returns at once,
                // with the input string attached to the error.
                JSONTokener(string).nextValue()
            } catch (e: JSONException) {
                return Result.Failure(Error.ParserDecodingPlainJSONStringException.create(string, e))
            }
            return Result.Success(fromJavaValue(parsed))
        }
    }
}
