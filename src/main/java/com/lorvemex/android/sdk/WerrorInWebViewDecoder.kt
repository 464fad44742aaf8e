/*
 * Builds a ReportPayload from a parsed JSON object, reading label, src, message, property_id, uh,
 * debug_id_inapp and debug_id_inwebview in that order. Each field is fetched through
 * RequiredField.enter together with backtrace.path and checked against the JsonValue variant it
 * needs. The last path entry is then removed, so errors raised along the way carry a location for
 * the failing field. String fields yield their text, numeric fields are narrowed to Int,
 * property_id is also parsed into a PropertyId, and message is kept as a raw JsonValue. The seven
 * values go by position into the ReportPayload constructor.
 */
package com.lorvemex.android.sdk

/**
 * Decodes a JSON record into a ReportPayload. All seven fields are required. The first missing or
 * mistyped field throws, and the fields after it are not read.
 */
internal class WerrorInWebViewDecoder(private val receiver: ReportPayload.Companion) :
    (JsonValue.JsonObject, Parser.Backtrace) -> ReportPayload {
    override fun invoke(record: JsonValue.JsonObject, backtrace: Parser.Backtrace): ReportPayload {
        val members = record.members
        val label = run {
            val name = "label"
            // A missing label throws with the whole record as its location; a value of the wrong
            // JSON type throws with that value as its location instead.
            val value = RequiredField.enter(
                name,
                String::class.java,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            // Only a JsonString passes, so numbers or booleans are rejected rather than turned
            // into text.
            if (value !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(
                        arrayOf<Class<*>>(JsonValue.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            // Runs only after the checks pass, so any throw above leaves backtrace.path as it was
            // at the failure; every field below repeats this pattern.
            backtrace.path.removeLastOrNull()
            value.text
        }
        // Follows the same string rules as label.
        val src = run {
            val name = "src"
            val value = RequiredField.enter(
                name,
                String::class.java,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(
                        arrayOf<Class<*>>(JsonValue.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            backtrace.path.removeLastOrNull()
            value.text
        }
        val message = run {
            val name = "message"
            // Requested as JsonValue and not type-checked afterwards, so message may be an object,
            // an array or any scalar, and it is passed through unconverted.
            val value = RequiredField.enter(
                name,
                JsonValue::class.java,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            // With no type check to pass, the path entry is removed right after the lookup.
            backtrace.path.removeLastOrNull()
            value
        }
        val propertyId = run {
            val name = "property_id"
            val value = RequiredField.enter(
                name,
                PropertyId::class.java,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            // This is a two-stage check: the value must first be a JSON string, and then its text
            // must parse as a PropertyId.
            if (value !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(
                        arrayOf<Class<*>>(JsonValue.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            // On a parse Failure, PropertyId's own error becomes the reason of a ParserDecoding
            // error located at the string value.
            when (val parsed = PropertyId.parse(value.text)) {
                is Result.Success -> {
                    val id = parsed.value as PropertyId
                    // The path entry is removed only when the parse succeeds; a Failure leaves it
                    // in place, as every other throw path does.
                    backtrace.path.removeLastOrNull()
                    id
                }
                is Result.Failure -> throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    parsed.error as Error
                )
            }
        }
        // Follows the same string rules as label and src.
        val uh = run {
            val name = "uh"
            val value = RequiredField.enter(
                name,
                String::class.java,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JsonValue.JsonString) {
                throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(
                        arrayOf<Class<*>>(JsonValue.JsonString::class.java),
                        value.javaClass
                    )
                )
            }
            backtrace.path.removeLastOrNull()
            value.text
        }
        val debugIdInApp = run {
            val name = "debug_id_inapp"
            val value = RequiredField.enter(
                name,
                Int::class.java,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            // Any JsonNumber is accepted, and toInt then narrows it to Int with no range check in
            // this code.
            if (value !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(
                        arrayOf<Class<*>>(JsonValue.JsonNumber::class.java),
                        value.javaClass
                    )
                )
            }
            val number = value.number.toInt()
            backtrace.path.removeLastOrNull()
            number
        }
        // Unlike in OneOffScanResultDecoder, which checks this field and then drops it, the value
        // here is kept in the payload.
        val debugIdInWebView = run {
            val name = "debug_id_inwebview"
            val value = RequiredField.enter(
                name,
                Int::class.java,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            if (value !is JsonValue.JsonNumber) {
                throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(
                        arrayOf<Class<*>>(JsonValue.JsonNumber::class.java),
                        value.javaClass
                    )
                )
            }
            val number = value.number.toInt()
            backtrace.path.removeLastOrNull()
            number
        }
        // The arguments are passed by position, in the same order the fields were read.
        return ReportPayload(
            label,
            src,
            message,
            propertyId,
            uh,
            debugIdInApp,
            debugIdInWebView
        )
    }
}
