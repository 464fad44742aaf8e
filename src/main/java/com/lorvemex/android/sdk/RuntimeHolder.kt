/*
 * Wraps a Runtime.Handle in a plain holder object.
 */
package com.lorvemex.android.sdk

internal class RuntimeHolder(val runtime: Runtime.Handle)
