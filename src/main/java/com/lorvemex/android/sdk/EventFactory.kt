/*
 * Turns an optional detection record and a placement id into a DetectionObserving.Event. The
 * record's fields are copied into a public report, and the report is null when no record is given.
 * When the owner config enables detection-observing sampling, the same event is also written as a
 * JSON object and reported as a werror labelled InAppDetectionCallback, with the property id and
 * the in-app debug id. The event is returned either way.
 */
package com.lorvemex.android.sdk

internal class EventFactory(val owner: SdkConfig) :
    (DetectionObserving.Internal.Record?, String) -> DetectionObserving.Event {
    override fun invoke(record: DetectionObserving.Internal.Record?, placementId: String) = DetectionObserving.Event(
        placementId = placementId,
        detectionReport = record?.let {
            DetectionObserving.Report(
                blockingType = it.blockingType,
                blockingId = it.blockingId,
                isBlocked = it.isBlocked,
                impressionData = DetectionObserving.ImpressionData(
                    provider = it.impressionData.provider,
                    adType = it.impressionData.adType
                )
            )
        }
    ).also { event ->
        // Also reports the delivered event as an error report when enabled
        if (owner.detectionObservingSamplingCallbackEnabled) {
            val werror = Werror.fromRecord(
                ScriptDescriptor(
                    "InAppDetectionCallback",
                    JsonValue.JsonObject(
                        buildMap {
                            // Keys are written only for non-null values, so a missing placementId
                            // or detectionReport is left out of the object rather than set to JSON
                            // null.
                            event.placementId?.let { set("placementId", JsonValue.JsonString(it)) }
                            // blockingType is converted to a double, since JsonNumber stores
                            // numbers that way; blockingId, isBlocked and impressionData are
                            // always written when a report exists.
                            event.detectionReport?.let { report ->
                                set(
                                    "detectionReport", JsonValue.JsonObject(buildMap {
                                        set("blockingType", JsonValue.JsonNumber(report.blockingType.toDouble()))
                                        set("blockingId", JsonValue.JsonString(report.blockingId))
                                        set("isBlocked", JsonValue.JsonBoolean(report.isBlocked))
                                        set("impressionData", report.impressionData.let {
                                            JsonValue.JsonObject(buildMap {
                                                set("provider", JsonValue.JsonString(it.provider))
                                                // provider is always written, but adType is left out
                                                // of impressionData when it is null.
                                                it.adType?.let { set(
                                                    "adType",
                                                    JsonValue.JsonString(it)
                                                ) }
                                            })
                                        })
                                    })
                                )
                            }
                        }
                    )
                ),
                owner.propertyId,
                Lorvemex.debugIdInApp
            )
            // Reporting runs inside also, so it completes before the event is returned to the
            // caller.
            Lorvemex.reportWerror(werror, owner)
        }
    }
}
