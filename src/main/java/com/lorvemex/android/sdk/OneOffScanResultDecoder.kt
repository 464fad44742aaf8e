/*
 * Turns a parsed JSON object into BlockingOptions, with backtrace.path used to locate errors. Each
 * field is fetched with RequiredField.enter and checked against the JsonValue variant it needs.
 * The last path entry is removed only after that check passes. A missing field throws with the
 * whole record as its location. A value of the wrong type throws with that value as its location,
 * naming the expected and actual classes. Three fields are read and checked, but only two reach
 * the result.
 */
package com.lorvemex.android.sdk

/**
 * Decodes a JSON record into BlockingOptions. Fields are read in a fixed order (isPassed,
 * debug_id_inapp, debug_id_inwebview), and the first missing or mistyped one throws.
 */
internal class OneOffScanResultDecoder(private val receiver: BlockingOptions.Companion) :
    (JsonValue.JsonObject, Parser.Backtrace) -> BlockingOptions {
    override fun invoke(record: JsonValue.JsonObject, backtrace: Parser.Backtrace): BlockingOptions {
        val members = record.members
        val isPassed = run {
            val name = "isPassed"
            val value = RequiredField.enter(
                name,
                Boolean::class.javaObjectType,
                backtrace.path,
                members,
                name
            )
                ?: throw Error.ParserDecoding.atLocation(
                    record,
                    backtrace,
                    Error.ParserDecodingFieldMissingAtLocation
                )
            // Only a JsonBoolean is accepted, so a string such as "true" or the number 1 is
            // rejected rather than converted.
            if (value !is JsonValue.JsonBoolean) {
                throw Error.ParserDecoding.atLocation(
                    value,
                    backtrace,
                    Error.ParserDecodingJSONTypeUnexpected.of(
                        arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java),
                        value.javaClass
                    )
                )
            }
            // Runs only when the checks succeed; a throw above skips it and leaves backtrace.path
            // as it was at the failure.
            backtrace.path.removeLastOrNull()
            value.value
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
            // Any JsonNumber passes the check, and toInt narrows it to Int without a range check
            // in this code.
            val number = value.number.toInt()
            backtrace.path.removeLastOrNull()
            number
        }
        // Decoded and validated, but not part of the result
        run {
            // A missing or non-numeric debug_id_inwebview still fails the whole decode, even
            // though its value is then dropped.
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
            value.number.toInt()
            backtrace.path.removeLastOrNull()
        }
        // The arguments are passed by position, in the order the fields were read.
        return BlockingOptions(
            isPassed,
            debugIdInApp
        )
    }
}
