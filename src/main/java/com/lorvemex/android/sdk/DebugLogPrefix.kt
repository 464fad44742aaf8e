/*
 * Builds a 17-character log prefix: a 16-letter hash of "debug" under the shared seed, plus ":".
 */
package com.lorvemex.android.sdk

object DebugLogPrefix {
    val prefix = Guard.hash("debug", ScanningParams.NameConstants.randomSeed) + ":"
    val prefixLength = prefix.length
}
