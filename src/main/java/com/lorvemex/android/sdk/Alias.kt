/*
 * Wraps a single string value as its own type, with no other state.
 */
package com.lorvemex.android.sdk

class Alias(
    val value: String
) {  }
