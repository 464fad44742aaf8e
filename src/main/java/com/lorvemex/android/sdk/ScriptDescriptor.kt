/*
 * Holds a name together with a JSON object source as read-only properties.
 */
package com.lorvemex.android.sdk

internal class ScriptDescriptor(
    val name: String,
    val source: JsonValue.JsonObject,
)
