/*
 * Acts as a function object that takes the outcome of a site-config reload and applies it through
 * lorvemex.updateConfig. Two error paths share the same reporting steps. A failed load is wrapped
 * as TimedUpdate and reported at the end of invoke, while a failed update is wrapped the same way
 * and reported from inside the updateConfig callback. Reporting reads sdkConfig under
 * lorvemex.lock, logs the localized message and sends a Werror only when Werror.fromError returns
 * one.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

/**
 * Handles a timed site-config reload with currentConfig as the previous config. Every error is
 * logged and may be reported as a sampled werror, and invoke never throws.
 */
internal class ConfigUpdateHandler(
    private val lorvemex: Lorvemex,
    private val currentConfig: SiteConfigLoader.SiteConfig
) : (Result<SiteConfigLoader.SiteConfig, Error>) -> Unit {
    /**
     * Works out at most one load-stage error. A Success yields null, a Failure yields TimedUpdate
     * and a throw yields Unexpected, and that error is then reported once below.
     */
    override fun invoke(result: Result<SiteConfigLoader.SiteConfig, Error>) {
        val error: Error? = try {
            when (result) {
                is Result.Success -> {
                    // Failures from updateConfig arrive through this callback and are reported
                    // there, so this branch itself yields no error.
                    lorvemex.updateConfig(result.value, currentConfig, false, true) { updateResult: Result<Unit, Error> ->
                        val updateError: Error? = try {
                            // An update failure is wrapped in TimedUpdate, whose timedUpdate tag
                            // is what errorsTagsToReport is checked against.
                            when (updateResult) {
                                is Result.Success -> null
                                is Result.Failure -> Error.TimedUpdate.create(updateResult.error)
                            }
                        } catch (t: Throwable) {
                            // A throw while wrapping is itself turned into Unexpected and
                            // reported, so nothing escapes back into updateConfig.
                            val unexpected = Error.Unexpected.fromThrowable(t)
                            try {
                                Log.e("LorvemexSDK", "Unexpected error $unexpected")
                            } catch (logError: Throwable) {
                            }
                            unexpected
                        }
                        // Only a non-null error goes on to logging and reporting, so a successful
                        // update ends here without output.
                        if (updateError != null) {
                            try {
                                // The config is read under lorvemex.lock so the report uses a
                                // consistent snapshot.
                                val sdkConfig = lorvemex.lock.withLock { lorvemex.config.sdkConfig }
                                // localizedMessage is not overridden by Error, so it is the
                                // constructor message, e.g. "Timed update failed: ..." followed by
                                // the cause's message.
                                Log.e("LorvemexSDK", "Error: <${updateError.localizedMessage ?: "No description"}>")
                                // Werror.fromError returns null when sampling skips this error, and
                                // then nothing is sent.
                                val werror = Werror.fromError(updateError, sdkConfig, Lorvemex.debugIdInApp)
                                if (werror != null) {
                                    Lorvemex.reportWerror(werror, sdkConfig)
                                }
                            } catch (t: Throwable) {
                            }
                        }
                    }
                    null
                }
                is Result.Failure -> Error.TimedUpdate.create(result.error)
            }
        } catch (t: Throwable) {
            // A throw from updateConfig or from the when itself becomes Unexpected and is reported
            // below like a failed load.
            val unexpected = Error.Unexpected.fromThrowable(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (logError: Throwable) {
            }
            unexpected
        }
        if (error != null) {
            // Failures while reporting are swallowed so the handler cannot throw.
            try {
                // These are the same reporting steps as inside the callback, applied to the
                // load-stage error.
                val sdkConfig = lorvemex.lock.withLock { lorvemex.config.sdkConfig }
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                val werror = Werror.fromError(error, sdkConfig, Lorvemex.debugIdInApp)
                if (werror != null) {
                    Lorvemex.reportWerror(werror, sdkConfig)
                }
            } catch (t: Throwable) {
            }
        }
    }
}
