/*
 * Builds Settings only after PropertyId.parse accepts the propertyId, and reports a rejected id as
 * a Result.Failure. Both with overloads run create inside Lorvemex.handling with no mutex. The
 * short overload leaves every option null, and the long one turns its Boolean forceBlockOnLoad
 * into a JsonBoolean. Null options stay null and are not replaced with defaults.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * The constructor is internal, so instances only come from create or with, and those succeed only
 * after PropertyId.parse accepts the propertyId.
 */
@LorvemexAPI
class Settings internal constructor(
    val core: PropertyId,
    val enableRate: Double?,
    val enableHTTPCache: Boolean?,
    val adReporterMode: AdReporter.Mode?,
    val detectionObservingMode: DetectionObserving.Mode?,
    val forceBlockOnLoad: JsonValue?,
    val forceBlockOnLoadCopy: JsonValue?,
    internal: Unit,
) {
    @LorvemexAPI
    companion object {
        /**
         * Options go into the constructor as given. enableRate gets no range check, so a value
         * such as 2.0 or -1.0 is stored unchanged.
         */
        fun create(
            propertyId: String,
            adReporterMode: AdReporter.Mode?,
            detectionObservingMode: DetectionObserving.Mode?,
            enableRate: Double?,
            enableHTTPCache: Boolean?,
            forceBlockOnLoadFlag: JsonValue.JsonBoolean?,
            forceBlockOnLoadCopyFlag: JsonValue.JsonBoolean?,
            internal: Unit,
        ): Result<Settings, Error> {
            // This is declared without a value and assigned only in the Success branch. The use
            // below compiles because the Failure branch returns first.
            val coreSettings: PropertyId
            // A PropertyId failure is returned with its error unchanged, and no Settings is
            // built.
            when (val result = PropertyId.parse(propertyId)) {
                is Result.Success -> coreSettings = result.value
                is Result.Failure -> return Result.Failure(result.error)
            }
            return Result.Success(Settings(
                core = coreSettings,
                enableRate = enableRate,
                enableHTTPCache = enableHTTPCache,
                adReporterMode = adReporterMode,
                detectionObservingMode = detectionObservingMode,
                forceBlockOnLoad = forceBlockOnLoadFlag,
                forceBlockOnLoadCopy = forceBlockOnLoadCopyFlag,
                internal = internal
            ))

        }

        /**
         * JvmStatic lets Java call Settings.with(propertyId) directly on the class. Passing mutex
         * = null means no lock is handed to handling.
         */
        @JvmStatic
        @LorvemexAPI
        fun with(propertyId: String): Result<Settings, Error> =
            Lorvemex.handling(mutex = null) {
                create(
                    propertyId = propertyId,
                    adReporterMode = null,
                    detectionObservingMode = null,
                    enableRate = null,
                    enableHTTPCache = null,
                    forceBlockOnLoadFlag = null,
                    forceBlockOnLoadCopyFlag = null,
                    internal = Unit,
                )
            }

        /**
         * The parameter order differs from create: enableRate and enableHTTPCache come before the
         * two modes, so positional callers must follow this order.
         */
        @JvmStatic
        @LorvemexAPI
        fun with(
            propertyId: String,
            enableRate: Double?,
            enableHTTPCache: Boolean?,
            adReporterMode: AdReporter.Mode?,
            detectionObservingMode: DetectionObserving.Mode?,
            forceBlockOnLoad: Boolean?,
        ): Result<Settings, Error> =
            Lorvemex.handling(mutex = null) {
                // A null argument stays null rather than becoming false. Otherwise one JsonBoolean
                // instance is passed as both forceBlockOnLoad and forceBlockOnLoadCopy, so the two
                // always start equal.
                val forceBlockOnLoadFlag = forceBlockOnLoad?.let(JsonValue::JsonBoolean)
                // Named arguments keep each value matched to the right parameter of create even
                // though the two orders differ.
                create(
                    propertyId = propertyId,
                    adReporterMode = adReporterMode,
                    detectionObservingMode = detectionObservingMode,
                    enableRate = enableRate,
                    enableHTTPCache = enableHTTPCache,
                    forceBlockOnLoadFlag = forceBlockOnLoadFlag,
                    forceBlockOnLoadCopyFlag = forceBlockOnLoadFlag,
                    internal = Unit,
                )
            }
    }
}
