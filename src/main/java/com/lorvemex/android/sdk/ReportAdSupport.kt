/*
 * Turns ad-report data into JSON and runs it through the scanning script inside a WebView.
 * ConfigGenerator encodes a State into the config string that the script reads. ReportAdEvaluator
 * calls the page's report function and parses its answer: true becomes Success, while a string or
 * any other value becomes a Failure. A JSON object makes it post a second evaluation of the key
 * from scriptUrl.buildKey one second later. Outcomes after the script runs reach the caller
 * through resultConverter; failures found before it runs are returned directly.
 */
package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.lorvemex.android.sdk.JsonValue.JsonBoolean
import com.lorvemex.android.sdk.JsonValue.JsonObject
import com.lorvemex.android.sdk.JsonValue.JsonString
import com.lorvemex.android.sdk.Result.Failure
import com.lorvemex.android.sdk.Result.Success
import com.lorvemex.android.sdk.ScanningParams.ScriptConfig.ScriptParams
import java.net.URL

object ReportAdSupport {
    /**
     * Used to post the delayed follow-up evaluation from parseResult onto the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A class to encapsulate report ad data.
     */
    data class ReportAdData(
        val reporterEmail: String,
        val sdkVersionString: String,
        val issueTypeInBannerVideoOrSound: Boolean?,
        val issueTypeOffensiveOrAdultContent: Boolean?,
        val issueTypeOverlapsPageContent: Boolean?,
        val issueTypeCompetitiveAdvertiser: Boolean?,
        val issueTypeScamOrMisleadingClaim: Boolean?,
        val issueTypePerformanceOrBadUX: Boolean?,
        val issueTypeOther: Boolean?,
        val issueAdditionalDetails: String?,
        val submittedByWebsiteOwner: Boolean
    ) {
        // Empty companion that is passed as a value to encodeIssueReport, both here and in
        // ReportAdEncoder.
        companion object
    }

    /**
     * Configuration string handed to the scanning script in the WebView.
     */
    internal class ConfigInWebView(val config: String) {

        /**
         * Encodes the scanning script behavior of a state into a [ConfigInWebView].
         */
        object ConfigGenerator {
            /**
             * Works in two stages: encodeJsonValue turns the wrapper into an encoded form, and
             * decodeUtf8 turns that into the config text. A failure at either stage is wrapped in
             * ConfigInWebViewGeneratingFailed.
             */
            fun generateConfig(state: State): Result<ConfigInWebView, Error> {
                // The encoder lambda receives this wrapper, and its state chooses which behavior
                // object is written.
                val wrapper = ConfigPerEachWrapper(state)
                val encodedConfig = Parser.converter.encodeJsonValue(wrapper) { value: ConfigPerEachWrapper ->
                    JsonObject(
                        buildMap<String, JsonValue> {
                            // Idle gives {"kind":"monitor"}. Loaded adds the encoded report
                            // under "adReport". A new State subtype needs a branch here for the
                            // when to compile.
                            put(
                                "scanningScript_behavior",
                                when (val behavior = value.state) {
                                    is State.Idle -> JsonObject(mapOf("kind" to JsonString("monitor")))
                                    is State.Loaded -> JsonObject(
                                        mapOf(
                                            "kind" to JsonString("reportAd"),
                                            "adReport" to encodeIssueReport(
                                                ReportAdData.Companion,
                                                behavior.payload
                                            )
                                        )
                                    )
                                }
                            )
                        }
                    )
                }
                // Only when both encoding and UTF-8 decoding succeed is there a ConfigInWebView;
                // otherwise the first error found is kept.
                return (
                        when (encodedConfig) {
                            is Success ->
                                when (val configString =
                                    Parser.converter.decodeUtf8(encodedConfig.value)) {
                                    is Success -> Success(ConfigInWebView(configString.value))
                                    is Failure ->
                                        Failure(Error.ConfigInWebViewGeneratingFailed.from(configString.error))
                                }
                            is Failure ->
                                Failure(Error.ConfigInWebViewGeneratingFailed.from(encodedConfig.error))
                        }
                        )
            }
        }

        /**
         * Carries the State into the JSON encoder lambda used by generateConfig.
         */
        internal data class ConfigPerEachWrapper(
            val state: State
        ) {
            /**
             * Empty companion kept in the same form as the other data classes here.
             */
            companion object
        }
    }

    /**
     * Holds raw JSON source text, kept as a string.
     */
    internal data class JsonLiteral(
        val value: String
    ) {
        /**
         * With no argument, the literal is the JSON null.
         */
        constructor() : this("null")

        companion object {
            // Shared instance of the null literal.
            val DEFAULT = JsonLiteral()
        }
    }

    /**
     * Most settings are held as nullable JsonValue and not as typed fields; debugIdInApp is the
     * only Int among them.
     */
    internal data class ReportAdConfig(
        val propertyId: PropertyId,
        val metricsServer: URL,
        val template: ScriptParams,
        val adReporterEnabled: JsonValue?,
        val adReporterEndpoint: JsonValue?,
        val adProviders: JsonValue?,
        val debugIdInApp: Int,
        val debugEnabled: JsonValue?,
        val debugForceBlockOnLoad: JsonValue?,
        val enabled: JsonValue?,
        val errorsTagsToReport: JsonValue?,
        val exclusionScanningRules: JsonValue?,
        val malwarePassbackVariables: JsonValue?,
        val malwareScanningRules: JsonValue?,
        val mraidAutoCloseInterstitials: JsonValue?,
        val expandablesRate: JsonValue?,
        val samplingCreativeRate: JsonValue?,
        val scanningEnabled: JsonValue?
    ) {
        /**
         * Empty companion, as on the other data classes here.
         */
        companion object
    }

    /**
     * Drives the report through the page's script and turns what the script returns into a Result.
     */
    internal object ReportAdEvaluator {
        /**
         * Returns null once the script has been dispatched, and the outcome then comes later
         * through resultConverter. It returns a Failure at once when JavaScript is off or encoding
         * fails, and that Failure is not passed to resultConverter, so callers must handle both
         * paths.
         */
        fun evaluateReportAd(
            reportAdData: ReportAdData,
            view: WebView,
            scriptUrl: ScriptUrl,
            resultConverter: (Result<Unit, Error>) -> Unit
        ): Result<Unit, Error>? =
            if (view.settings.javaScriptEnabled) {
                // ReportAdEncoder lets encodeJsonValue use encodeIssueReport, the same encoding
                // generateConfig uses for a Loaded state.
                val jsonMap = Parser.converter.encodeJsonValue(reportAdData, ReportAdEncoder(ReportAdData.Companion))
                when (jsonMap) {
                    is Success -> {
                        // The report JSON text is placed into the script below as a literal
                        // argument.
                        when (val reportConfigToString = Parser.converter.decodeUtf8(jsonMap.value)) {
                            is Success -> {
                                // Looks up a global function by name on window and calls it with
                                // the report. If there is no such function the script returns {},
                                // which parseResult treats as an object, so it still schedules the
                                // follow-up. evaluateJavascript hands its callback the result as
                                // JSON text.
                                view.evaluateJavascript(
                                    "(function() {var ${ScanningParams.NameConstants.ReportNames.interfaceVarName} = " +
                                            "window[\"${ScanningParams.NameConstants.ReportNames.postReportName}\"];" +
                                            "if (typeof ${ScanningParams.NameConstants.ReportNames.interfaceVarName} === \"function\") {" +
                                            "return ${ScanningParams.NameConstants.ReportNames.interfaceVarName}(${reportConfigToString.value});" +
                                            "} else {return {};}})();"
                                ) { scriptResult ->
                                    handleScriptResult(resultConverter, scriptUrl, reportAdData, view, scriptResult)
                                }
                                // null means pending: no result yet, one will come through
                                // resultConverter.
                                null
                            }
                            is Failure -> Failure(Error.ReportAdInternalGeneration(reportConfigToString.error))
                        }
                    }
                    is Failure -> Failure(Error.ReportAdInternalGeneration(jsonMap.error))
                }
            } else Failure(Error.ReportAdWebViewJavaScriptDisabled)

        /** Process the result of injected script's execution */
        private fun handleScriptResult(
            resultConverter: (Result<Unit, Error>) -> Unit,
            scriptUrl: ScriptUrl,
            reportAdData: ReportAdData,
            view: WebView,
            scriptResult: String?
        ) {
            // A null result means nothing is reported now, because a follow-up evaluation has been
            // scheduled.
            val result: Result<out Unit, Error>? =
                try {
                    val parsedResult: Result<Boolean, Error> =
                        when (scriptResult) {
                            // A null from evaluateJavascript is reported as the script giving no
                            // result.
                            null -> Failure(Error.ReportAdIntegratedScriptNoResult)
                            else -> parseResult(resultConverter, scriptUrl, reportAdData, view, scriptResult)
                        }
                    // true ends the report as Success(Unit); false means a follow-up is already
                    // posted, so nothing is sent yet.
                    when (parsedResult) {
                        is Failure -> Failure(parsedResult.error)
                        is Success ->
                            when (parsedResult.value) {
                                true -> Success(Unit)
                                false -> null
                            }
                    }
                } catch (e1: Throwable) {
                    // Any throwable from parsing or posting becomes Error.Unexpected. Logging is
                    // wrapped so a failure to log cannot replace this Failure.
                    Error.Unexpected.fromThrowable(e1).let { unexpected ->
                        try {
                            Log.e("LorvemexSDK", "Unexpected error $unexpected")
                        } catch (ignored: Throwable) {
                        }
                        Failure(unexpected)
                    }
                }
            // resultConverter runs at most once per script result, and never when a follow-up is
            // pending.
            result?.let {
                resultConverter.invoke(it)
            }
        }

        /** Parses the script result; a JSON object schedules a follow-up evaluation of the built key */
        private fun parseResult(
            resultConverter: (Result<Unit, Error>) -> Unit,
            scriptUrl: ScriptUrl,
            reportAdData: ReportAdData,
            view: WebView,
            scriptResult: String
        ): Result<Boolean, Error> =
            when (val parsedValue = JsonValue.parseJson(scriptResult)) {
                is Success ->
                    when (parsedValue.value) {
                        is JsonObject ->
                            when (val keyResult = scriptUrl.buildKey(reportAdData)) {
                                is Success -> {
                                    // Success(false) marks a scheduled follow-up. The built key's
                                    // text is inlined as a JavaScript expression, and a thrown JS
                                    // error turns into a string beginning "Unexpected JS error".
                                    // JsEvaluator gets resultConverter so it can report later.
                                    Success(false).also {
                                        // The second evaluation runs 1000 ms later on the main
                                        // thread.
                                        mainHandler.postDelayed(
                                            JsEvaluator(
                                                view,
                                                "(function() {var res;" +
                                                        "try {" +
                                                        "res = " + keyResult.value.value + "" +
                                                        "} catch(e) {" +
                                                        "var messageIfAny = e.message;" +
                                                        "if (messageIfAny !== undefined) {" +
                                                        "res = \"Unexpected JS error: \" + messageIfAny;" +
                                                        "} else {" +
                                                        "res = \"Unexpected JS error\";" +
                                                        "}" +
                                                        "}" +
                                                        "return res;" +
                                                        "})();",
                                                resultConverter
                                            ),
                                            1000L
                                        )
                                    }
                                }
                                is Failure -> Failure(Error.ReportAdFailedWithError(keyResult.error))
                            }
                        is JsonBoolean ->
                            when (parsedValue.value.value) {
                                // Only JSON true counts as success; false is reported as an
                                // unexpected result type by class name. A JSON string is read as
                                // an error message from the script.
                                true -> Success(true)
                                else ->
                                    Failure(
                                        Error.ReportAdIntegratedScriptUnexpectedResultType(
                                            parsedValue.value::class.java.name
                                        )
                                    )
                            }
                        is JsonString -> Failure(Error.ReportAdIntegratedScriptError(parsedValue.value.text))
                        else ->
                            Failure(
                                Error.ReportAdIntegratedScriptUnexpectedResultType(
                                    parsedValue.value::class.java.name
                                )
                            )
                    }
                is Failure -> Failure(Error.ReportAdIntegratedScriptResultDecodeError(parsedValue.error))
            }
    }
}
