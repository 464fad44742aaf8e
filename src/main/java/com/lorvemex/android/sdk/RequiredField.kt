/*
 * Looks up a required JSON object member after recording its name and type on the decode path.
 */
package com.lorvemex.android.sdk

/**
 * Enters a required field of a JSON object: pushes the field's descriptor onto the backtrace path
 * and returns the member, or null when the key is absent (callers turn null into a missing-field
 * error, so the path still names the field).
 */
internal object RequiredField {
    fun enter(
        key: String,
        type: Class<*>,
        path: MutableList<Any>,
        members: Map<String, JsonValue>,
        name: String
    ): JsonValue? {
        // The descriptor is pushed before the lookup and is not removed here, so it stays on the
        // path even when the key is missing.
        path.add(Parser.TypeDescriptor(name, type))
        return members[key]
    }
}
