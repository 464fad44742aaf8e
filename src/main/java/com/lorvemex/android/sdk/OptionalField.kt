/*
 * Starts an optional field for a decoder by pushing its descriptor onto the shared path before the
 * caller decides whether to read the value.
 */
package com.lorvemex.android.sdk

/**
 * Enters an optional field of a JSON object: pushes the field's descriptor onto the backtrace path
 * and reports whether the key is present. The entry is pushed even when the key is absent, because
 * every caller pops it afterwards on both branches.
 */
internal object OptionalField {
    fun enter(
        key: String,
        type: Class<*>,
        path: MutableList<Any>,
        members: Map<String, JsonValue>,
        name: String
    ): Boolean {
        path.add(Parser.TypeDescriptor(name, type))
        // Presence is checked by key only, so a key mapped to JSON null still counts as present.
        return key in members
    }
}
