package com.lorvemex.android.sdk

/**
 * A werror posted by the page; only message may be null.
 */
internal class ReportPayload(
    val label: String,
    val src: String,
    val message: JsonValue?,
    val propertyId: PropertyId,
    val prefixedTPId: String,
    val debugIdInApp: Int,
    val debugIdInWebView: Int
) {
    companion object
}
