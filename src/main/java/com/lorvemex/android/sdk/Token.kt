/*
 * Immutable wrapper for one string; ScriptUrl hands out its script keys as Token values.
 */
package com.lorvemex.android.sdk

class Token(
    val value: String
) {  }
