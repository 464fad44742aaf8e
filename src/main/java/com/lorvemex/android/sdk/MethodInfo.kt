/*
 * Pairs an optional reflected Method with a hasNamespace flag.
 */
package com.lorvemex.android.sdk

import java.lang.reflect.Method

internal class MethodInfo(
    val hasNamespace: Boolean,
    val method: Method?,
)
