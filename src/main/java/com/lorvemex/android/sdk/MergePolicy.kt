/*
 * Names which source wins for a setting and applies that choice. decode turns the JSON strings
 * "inApp" and "remote" into the constants, and select picks between two optional values. The
 * rawValue strings are matched exactly and case-sensitively.
 */
package com.lorvemex.android.sdk

/**
 * Decides whether the in-app settings or the remote config win when both give a value.
 */
internal enum class MergePolicy(val rawValue: String) {
    InApp("inApp"),
    Remote("remote");

    companion object {
        /**
         * Matches the JSON string against rawValue exactly; any other string throws, located at
         * the JSON value, which aborts the settings decode.
         */
        @Throws(Error::class)
        fun decode(json: JsonValue.JsonString, backtrace: Parser.Backtrace): MergePolicy =
            values().firstOrNull { it.rawValue == json.text }
                ?: throw Error.ParserDecoding.atLocation(json, backtrace, Error.ParserDecodingRawValueUnknown.create(json.text))

        /**
         * Returns the first non-null of the two values in the order the policy gives: InApp tries
         * inApp first, Remote tries remote first. Null when neither is set.
         */
        fun <T> select(policy: MergePolicy, inApp: T?, remote: T?): T? =
            when (policy) {
                // For example, select(InApp, 3, 5) gives 3, select(Remote, 3, 5) gives 5, and
                // select(InApp, null, 5) falls back to 5.
                InApp -> inApp ?: remote
                Remote -> remote ?: inApp
            }
    }
}
