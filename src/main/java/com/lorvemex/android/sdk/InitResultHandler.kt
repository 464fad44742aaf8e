package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

internal class InitResultHandler(
    private val config: SdkConfig,
    private val callback: (Result<Pair<Lorvemex, SdkConfig>, Pair<Error, SdkConfig>>) -> Unit,
    private val environment: Environment,
    private val lorvemex: Lorvemex
) : (Result<Unit, Error>) -> Unit {

    override fun invoke(result: Result<Unit, Error>) {
        val initResult: Result<Pair<Lorvemex, SdkConfig>, Pair<Error, SdkConfig>> = try {
            when (result) {
                is Result.Success -> {
                    // The instance is published under registrationLock before the callback runs, so
                    // a caller reacting to success can already read it. If a later step throws, it
                    // stays set even though the callback then gets a Failure.
                    Lorvemex.registrationLock.withLock {
                        Lorvemex.registration = lorvemex
                    }

                    // The report is sent only when initSamplingEnabled is set. Any exception from
                    // encoding or sending lands in the catch below.
                    if (config.initSamplingEnabled) {
                        val inAppConfigJson = config.encodeInAppConfig()
                        val jsonObject = JsonValue.JsonObject(
                            mapOf(
                                "environment" to Environment.encodeEnvironment(environment),
                                "inAppEnableRandom" to JsonValue.JsonNumber(Lorvemex.enableRandom),
                                "inAppInitSamplingRandom" to JsonValue.JsonNumber(Lorvemex.initSamplingRandom),
                                "inAppDetectionObservingRandom" to JsonValue.JsonNumber(Lorvemex.detectionObservingRandom),
                                "configRandom" to JsonValue.JsonNumber(Lorvemex.configRandom),
                                "additionalConfigsRandomOverride" to JsonValue.JsonNull,
                                "config" to inAppConfigJson
                            )
                        )

                        val record = ScriptDescriptor("InAppInit", jsonObject)
                        val werror = Werror.fromRecord(record, config.propertyId, Lorvemex.debugIdInApp)
                        Lorvemex.reportWerror(werror, config)
                    }
                    Result.Success(lorvemex to config)
                }

                is Result.Failure -> Result.Failure(result.error to config)
            }
        } catch (e: Throwable) {
            // Any Throwable becomes Error.Unexpected paired with config, so the callback still
            // receives exactly one result.
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                // Logging is guarded separately so that a failing Log.e cannot keep the failure
                // result from reaching the callback.
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected to config)
        }
        // The callback runs outside the try, so an exception it throws propagates to the caller
        // and is not turned into a result.
        callback(initResult)
    }
}
