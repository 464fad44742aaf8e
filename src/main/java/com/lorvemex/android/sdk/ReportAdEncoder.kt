package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue.JsonObject
import com.lorvemex.android.sdk.ReportAdSupport.ReportAdData

/**
 * Adapts encodeIssueReport to the encoder function type that Parser.Converter.encodeJsonValue
 * takes.
 */
internal class ReportAdEncoder(
    private val receiver: ReportAdData.Companion
) : (ReportAdData) -> JsonObject {
    override fun invoke(reportAd: ReportAdData): JsonObject {
        return encodeIssueReport(receiver, reportAd)
    }
}
