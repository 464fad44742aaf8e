/*
 * Models native ad content in two shapes: a fixed set of structured fields, or an ordered map of
 * free-form string and string-array values. Either shape can be turned into HTML for a web view.
 * The Encoder builds a JsonValue tree for the shape and encodes it with Parser.converter. It then
 * decodes the encoded output as UTF-8 and embeds the JSON text as a script variable assignment in
 * a minimal page.
 */
package com.lorvemex.android.sdk

import java.util.LinkedHashMap

internal sealed class NativeAdData {
    class Structured(
        val advertiser: String?,
        val header: String?,
        val images: ArrayList<String>,
        val ctaText: String?,
        val body: String?,
    ): NativeAdData() {
        companion object
    }

    /**
     * Insertion order of the LinkedHashMap decides the key order the encoder walks when building
     * the JSON object.
     */
    class FreeformData(val values: LinkedHashMap<String, Value>): NativeAdData() {
        sealed class Value {
            class StringValue(val value: String): Value()
            class ArrayValue(val values: Array<String>): Value()
        }

        companion object
    }

    object Encoder {
        /**
         * Returns the page string, or an Error.NativeAdDataFormWebViewContentString wrapping
         * whichever error came first, from encoding or from UTF-8 decoding.
         */
        fun formWebViewContentString(data: NativeAdData): Result<String, Error> {
            // For Structured, null fields become JSON null instead of being dropped, so all five
            // keys are always present, and images is always an array, possibly empty.
            val encoded = when (data) {
                is Structured -> Parser.converter.encodeJsonValue(data) { d ->
                    JsonValue.JsonObject(
                        mapOf(
                            "advertiser" to (d.advertiser?.let { JsonValue.JsonString(it) } ?: JsonValue.JsonNull),
                            "header" to (d.header?.let { JsonValue.JsonString(it) } ?: JsonValue.JsonNull),
                            "images" to JsonValue.JsonArray(d.images.map { x -> JsonValue.JsonString(x) }.toTypedArray()),
                            "ctaText" to (d.ctaText?.let { JsonValue.JsonString(it) } ?: JsonValue.JsonNull),
                            "body" to (d.body?.let { JsonValue.JsonString(it) } ?: JsonValue.JsonNull)
                        )
                    )
                }
                is FreeformData -> Parser.converter.encodeJsonValue(data) { f ->
                    val object_ = mutableMapOf<String, JsonValue>()
                    // Each string value becomes a JSON string and each array value a JSON array of
                    // strings; mutableMapOf keeps insertion order, so the source order is
                    // preserved.
                    f.values.entries.forEach { (key, value) -> object_[key] =
                        when (value) {
                            is FreeformData.Value.StringValue -> JsonValue.JsonString(value.value)
                            is FreeformData.Value.ArrayValue -> JsonValue.JsonArray(value.values.map { JsonValue.JsonString(it) }.toTypedArray())
                        }
                    }

                    JsonValue.JsonObject(object_)
                }
            }
            // Encoding errors of either step are reported as a web view content error
            return when (encoded) {
                is Result.Success -> when (val string = Parser.converter.decodeUtf8(encoded.value)) {
                    is Result.Success -> Result.Success(
                        "<html><head></head><body><script>var a = ${string.value}</script></body></html>"
                    )
                    is Result.Failure -> Result.Failure(
                        Error.NativeAdDataFormWebViewContentString.fromError(string.error)
                    )
                }
                is Result.Failure -> Result.Failure(
                    Error.NativeAdDataFormWebViewContentString.fromError(encoded.error)
                )
            }
        }
    }
}
