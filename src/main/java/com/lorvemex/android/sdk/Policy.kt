/*
 * Turns a JSON string into the only Policy case by exact raw-value match; any other string fails
 * the whole settings decode, with the error placed at that JSON value.
 */
package com.lorvemex.android.sdk

/**
 * Exclusion-environment policy for the include and exclude URL filters.
 */
internal enum class Policy(val rawValue: String) {
    /**
     * This is the only case, so decode accepts only this exact string; a difference in case or
     * spacing fails.
     */
    DisallowIncludeExclude("disallowIncludeExclude");

    companion object {
        /**
         * Matches the JSON string against rawValue exactly; any other string throws, located at
         * the JSON value, which aborts the settings decode.
         */
        @Throws(Error::class)
        fun decode(json: JsonValue.JsonString, backtrace: Parser.Backtrace): Policy =
            values().firstOrNull { it.rawValue == json.text }
                ?: throw Error.ParserDecoding.atLocation(json, backtrace, Error.ParserDecodingRawValueUnknown.create(json.text))
    }
}
