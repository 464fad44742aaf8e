package com.lorvemex.android.sdk

/**
 * One report entry; only value may be null.
 */
internal class ReportPayload(
    val key: String,
    val label: String,
    val value: JsonValue?,
    val kind: PropertyId,
    val source: String,
    val width: Int,
    val height: Int
) {
    companion object
}
