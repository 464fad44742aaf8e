/*
 * Pairs an optional ScanConfig with a result holding either a ContentHolder or an Error.
 */
package com.lorvemex.android.sdk

internal class AdResult(
    val ad: ScanConfig?,
    val result: Result<ContentHolder, Error>
)
