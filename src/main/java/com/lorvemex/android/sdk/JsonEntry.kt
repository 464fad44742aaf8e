package com.lorvemex.android.sdk

/**
 * One map entry holding a JSON string: the key is written exactly as given.
 */
internal fun jsonEntry(value: String, key: String): Pair<String, JsonValue> = key to JsonValue.JsonString(value)
