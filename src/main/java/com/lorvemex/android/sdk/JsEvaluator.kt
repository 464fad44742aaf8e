/*
 * Runs a script in a WebView and turns the value the page hands back into a Result<Unit, Error>
 * for a callback. run starts the evaluation, and the nested JsResultCallback parses the returned
 * string as JSON. It maps each shape of that JSON to success or to a specific error, so the
 * callback gets one Result for each value delivered.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView

internal class JsEvaluator(
    private val webView: WebView,
    private val script: String,
    private val callback: (Result<Unit, Error>) -> Unit
) : Runnable {

    override fun run() {
        // evaluateJavascript delivers the script's completion value to the ValueCallback as a
        // JSON-encoded string, which is why the callback parses it rather than using it directly.
        webView.evaluateJavascript(script, JsResultCallback(callback))
    }

    private class JsResultCallback(
        private val callback: (Result<Unit, Error>) -> Unit
    ) : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            val result: Result<Unit, Error> = try {
                // Only an object whose "sr" member is null counts as success. For example, a
                // script ending in undefined arrives as "null", parses to JsonNull, and falls
                // through to UnexpectedResultType.
                when {
                    value == null -> Result.Failure(Error.ReportAdDedicatedScriptNoResult)
                    else -> when (val jsonResult = JsonValue.parseJson(value)) {
                        is Result.Success -> when (val json = jsonResult.value) {
                            is JsonValue.JsonObject -> when (val result = json.members["sr"]) {
                                null -> Result.Failure(Error.ReportAdDedicatedScriptNoResultKey)
                                is JsonValue.JsonNull -> Result.Success(Unit)
                                is JsonValue.JsonString -> {
                                    Result.Failure(Error.ReportAdDedicatedScriptError.from(result.text))
                                }

                                else -> Result.Failure(
                                    Error.ReportAdDedicatedScriptUnexpectedResultKeyType.from(
                                        result::class.java.name
                                    )
                                )
                            }

                            is JsonValue.JsonString -> {
                                Result.Failure(Error.ReportAdDedicatedScriptError.from(json.text))
                            }

                            else -> Result.Failure(
                                Error.ReportAdDedicatedScriptUnexpectedResultType.from(
                                    json::class.java.name
                                )
                            )
                        }

                        is Result.Failure -> {
                            Result.Failure(
                                Error.ReportAdDedicatedScriptResultDecodeError.from(
                                    jsonResult.error
                                )
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                // Anything thrown while parsing or building errors becomes Unexpected. The log
                // call has its own guard, so a failure in logging cannot skip the callback below.
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            callback(result)
        }
    }
}
