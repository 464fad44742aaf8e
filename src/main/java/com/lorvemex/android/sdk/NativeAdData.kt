package com.lorvemex.android.sdk

import java.util.LinkedHashMap

/**
 * Ad content in one of two shapes; either shape is encoded as one JSON object.
 */
internal sealed class NativeAdData {
    class Structured(
        val advertiser: String,
        val header: String,
        val images: ArrayList<String>,
        val ctaText: String,
        val body: String,
    ): NativeAdData() {
        companion object
    }

    /**
     * Keys keep insertion order, and the encoder copies them in that order.
     */
    class Freeform(val values: LinkedHashMap<String, FieldValue>): NativeAdData() {
        sealed class FieldValue {
            class StringValue(val value: String): FieldValue()
            class ArrayValue(val values: Array<String>): FieldValue()
        }

        companion object
    }

    object Encoder {
        /**
         * Builds HTML that assigns the JSON to a script variable, e.g. "<html>…<script>var a =
         * {"body":"…"}</script>…</html>".
         */
        fun fromWebViewContainerEventDataBlock(data: NativeAdData): Result<String, Error> {
            // Structured always writes all five fields; Freeform writes only the keys it holds, so
            // it can be empty.
            val encoded = when (data) {
                is Structured -> Parser.JsonObjectEncoder.encode(data) { d ->
                    JsonValue.JsonObject(
                        mapOf(
                            "advertiser" to JsonValue.JsonString(d.advertiser),
                            "header" to JsonValue.JsonString(d.header),
                            "images" to JsonValue.JsonArray(d.images.map { x -> JsonValue.JsonString(x) }.toTypedArray()),
                            "ctaText" to JsonValue.JsonString(d.ctaText),
                            "body" to JsonValue.JsonString(d.body)
                        )
                    )
                }
                is Freeform -> Parser.JsonObjectEncoder.encode(data) { f ->
                    val object_ = mutableMapOf<String, JsonValue>()
                    // Each field becomes a JSON string, or a JSON array of strings.
                    f.values.entries.forEach { (key, value) -> object_[key] =
                        when (value) {
                            is Freeform.FieldValue.StringValue -> JsonValue.JsonString(value.value)
                            is Freeform.FieldValue.ArrayValue -> JsonValue.JsonArray(value.values.map { JsonValue.JsonString(it) }.toTypedArray())
                        }
                    }

                    JsonValue.JsonObject(object_)
                }
            }
            // Encoding errors of either step are reported as a web view content error
            return when (encoded) {
                is Result.Success -> when (val string = Parser.JsonObjectEncoder.stringFromData(encoded.value)) {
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
