/*
 * Checks a property id string against a fixed 27-character pattern and wraps it in PropertyId. A
 * format mismatch and a regex compile failure are both folded into one creation error that names
 * the string.
 */
package com.lorvemex.android.sdk

/**
 * The constructor does no checking; only parse validates the value.
 */
class PropertyId(val value: String) {
    companion object PropertyIdParser {
        fun parse(s: String): Result<PropertyId, Error> {
            // The whole string must be exactly 27 characters from the bracketed set. For example,
            // a 26-character id fails with PropertyIdInvalidFormat.
            val checked: Result<Unit, Error> = when (val regex = Parser.converter.compileRegex("^[0-9a-zA-Z-_]{27}\$")) {
                is Result.Success ->
                    if (regex.value.matcher(s).matches()) Result.Success(Unit)
                    else Result.Failure(Error.PropertyIdInvalidFormat.create(s))
                is Result.Failure -> Result.Failure(Error.PropertyIdCheckFailed.create(s, regex.error))
            }
            // Both failure kinds are wrapped once more, so callers always get
            // PropertyIdCreationFromStringFailed, built from the string and the specific error.
            return when (checked) {
                is Result.Success -> Result.Success(PropertyId(s))
                is Result.Failure -> Result.Failure(Error.PropertyIdCreationFromStringFailed.create(s, checked.error))
            }
        }
    }
}
