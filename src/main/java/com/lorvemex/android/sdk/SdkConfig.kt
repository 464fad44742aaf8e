/*
 * Builds the SDK's effective configuration by combining in-app Settings with an optional remote
 * resolution, then serves parts of it to the web-script side. Factory.create settles each value in
 * one of two ways. Some go through MergePolicy.select, and the rest take the remote value or a
 * companion default. It also turns sampling rates into fixed booleans by comparing them with
 * random draws the caller supplies. The Options bundle keeps the raw remote JSON values so
 * createWebViewConfig can later encode them, together with scanning parameters, into a JSON
 * literal for a web view. buildWrapUrl derives the wrap script address from the stored script
 * server and property id.
 */
package com.lorvemex.android.sdk

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL

/**
 * Every field is a val set once by Factory.create, so a new remote resolution means building a new
 * instance rather than updating this one.
 */
internal class SdkConfig(
    val propertyId: PropertyId,
    val enabled: Boolean,
    val httpCachingEnabled: Boolean,
    val configTimeToLive: Weighting,
    val initSamplingEnabled: Boolean,
    val updateSamplingEnabled: Boolean,
    val adReporterEnabled: Boolean,
    val adReporterMode: AdReporter.Mode,
    val errorsTagsToReport: Set<Error.Tag>,
    val detectionObservingMode: DetectionObserving.Mode,
    val detectionObservingSamplingSubmitEnabled: Boolean,
    val detectionObservingSamplingCallbackEnabled: Boolean,
    val integrationEnabled: Boolean,
    val integrationFindPreferByField: Boolean,
    val integrationFindFallbackToAlternative: Boolean,
    val integrationIntegrationPreferByImported: Boolean,
    val integrationIntegrationFallbackToAlternative: Boolean,
    val integrationIntegrationImportedValues: IntArray,
    val environmentSamplingRateForNonNative: Double,
    val scanningEnabledForNonNative: Boolean,
    val environmentSamplingRateForNative: Double,
    val scanningEnabledForNative: Boolean,
    val scanningVirtualMemoryThreshold: MemoryThreshold,
    val scanningDeviceMemoryThreshold: MemoryThreshold,
    val slotMatchingMode: SlotMatching.Config.Strategy,
    val exclusionEnvironmentPolicy: Policy,
    val exclusionEnvironmentInclude: UrlRegexFilter,
    val exclusionEnvironmentExclude: UrlRegexFilter,
    val errorUrl: URL,
    val additionalConfigsSelected: Array<String>?,
    val cdnBaseUrl: URL,
    val scanningScriptServer: URL,
    val scanningScriptConfig: Options,
) {
    // Defaults applied by Factory.create whenever the remote config is absent or leaves a value
    // null.
    companion object {
        val defaultMetricsServer = URL("https://protected-by.clarium.io/")
        /**
         * A value in the lorvemex.cdnUrl system property replaces the default CDN address;
         * fallbackCdnUrl always keeps the default and is what the script server falls back to.
         */
        val cdnUrl = URL(System.getProperty("lorvemex.cdnUrl") ?: "https://cdn.lorvemex-integrations.net/")
        val fallbackCdnUrl = URL("https://cdn.lorvemex-integrations.net/")
        val defaultConfigTimeToLive = Weighting.Weighted(3600.0)
        val defaultErrorsTagsToReport = emptySet<Error.Tag>()
        val emptyIntegrationImportedValues = IntArray(0)
        val defaultScanningDeviceMemoryThreshold = MemoryThreshold.None
        /**
         * Virtual memory shares the device default, MemoryThreshold.None.
         */
        val defaultScanningVirtualMemoryThreshold = defaultScanningDeviceMemoryThreshold
        val defaultExclusionEnvironmentPolicy = Policy.DisallowIncludeExclude
        val defaultExclusionEnvironmentInclude = UrlRegexFilter.EMPTY
        /**
         * Exclude shares the empty include filter as its default.
         */
        val defaultExclusionEnvironmentExclude = defaultExclusionEnvironmentInclude
        val defaultAdReporterMode = AdReporter.Mode.WithSlotMatching
        val defaultDetectionObservingMode = DetectionObserving.Mode.Disabled
    }

    // Carries the values the web script receives; metricsServer and debugIdInApp are always set,
    // most JsonValue fields come straight from the remote config and are null without one, while
    // debugEnabled and forceBlockOnLoad come from local settings.
    class Options(
        val metricsServer: URL,
        val debugIdInApp: Int,
        val adProviders: JsonValue?,
        val debugEnabled: JsonValue?,
        val forceBlockOnLoad: JsonValue?,
        val adReporterEnabled: JsonValue?,
        val adReporterEndpoint: JsonValue?,
        val enabled: JsonValue?,
        val errorsTagsToReport: JsonValue?,
        val exclusionScanningRules: JsonValue?,
        val passbackVariables: JsonValue?,
        val malwareScanningRules: JsonValue?,
        val autoCloseInterstitials: JsonValue?,
        val expandablesRate: JsonValue?,
        val creativeSamplingRate: JsonValue?,
        val scanningEnabled: JsonValue?,
    )

    // Links the encoded web-view config back to the SdkConfig that produced it.
    class WebViewConfig(
        val owner: SdkConfig,
        val config: ReportAdSupport.JsonLiteral,
    )

    object Factory {
        /**
         * Each random argument is compared with its rate using strict less-than, so a rate of 0.0
         * never passes and a rate of 1.0 passes for any draw below 1.0; each call returns a fresh
         * SdkConfig.
         */
        fun create(
            settings: Settings,
            resolvedConfig: CdnConfigResolver.Resolution?,
            debugIdInApp: Int,
            enableRandom: Double,
            initSamplingRandom: Double,
            updateSamplingRandom: Double,
            detectionObservingRandom: Double,
        ): SdkConfig {
            // Without a resolved config or a remote merge policy, the in-app merge policy decides
            // which local and remote values win below.
            val mergePolicy = resolvedConfig?.let { it.config.mergePolicy ?: MergePolicy.InApp } ?: MergePolicy.InApp
            // The remote property id wins when the resolution carries one; otherwise the in-app
            // core id is used.
            val propertyId = resolvedConfig?.let { it.propertyId ?: settings.core } ?: settings.core
            // Local settings and remote values are reconciled per merge policy.
            val enableRate =
                MergePolicy.select(mergePolicy, settings.enableRate, resolvedConfig?.config?.enableRate) ?: 1.0
            val httpCachingEnabled =
                MergePolicy.select(mergePolicy, settings.enableHTTPCache, resolvedConfig?.config?.httpCachingEnabled) ?: true
            // Example: enableRate 0.25 with enableRandom 0.3 gives enabled = false, and with 0.1
            // gives true.
            val enabled = enableRandom < enableRate
            val webDebugEnabled =
                MergePolicy.select(
                    mergePolicy,
                    settings.forceBlockOnLoadCopy,
                    resolvedConfig?.config?.webDebugEnabled,
                )
            // Unlike webDebugEnabled, forceBlockOnLoad is taken from settings alone, with no merge
            // against remote values.
            val forceBlockOnLoad = settings.forceBlockOnLoad
            // Missing modes fall back to the companion defaults: reporter with slot matching,
            // observing disabled.
            val adReporterMode = settings.adReporterMode ?: defaultAdReporterMode
            val detectionObservingMode = settings.detectionObservingMode ?: defaultDetectionObservingMode
            // The when is used as an expression, so a new reporter mode will not compile until it
            // is mapped here.
            val reporterMatchesSlots =
                when (adReporterMode) {
                    AdReporter.Mode.WithoutSlotMatching -> false
                    AdReporter.Mode.WithSlotMatching -> true
                }
            val detectionEnabled =
                when (detectionObservingMode) {
                    is DetectionObserving.Mode.Disabled -> false
                    is DetectionObserving.Mode.WithoutSlotMatching,
                    is DetectionObserving.Mode.WithSlotMatching,
                    -> true
                }
            // Slot matching is off only when neither side needs it: reporter WithoutSlotMatching
            // plus observing Disabled gives Disabled, while observing WithoutSlotMatching alone
            // still selects MatchingWithHeuristics.
            val slotMatchingMode =
                if (!reporterMatchesSlots && !detectionEnabled) {
                    SlotMatching.Config.Strategy.Disabled
                } else {
                    SlotMatching.Config.Strategy.MatchingWithHeuristics
                }
            // cdn is null without a resolution, and every cdn?. read below then takes its default.
            val cdn = resolvedConfig?.config
            val metricsServer = cdn?.metricsServer ?: defaultMetricsServer
            // metricsServer feeds both Options and the error URL built below.
            val configTimeToLive = cdn?.configTimeToLive ?: defaultConfigTimeToLive

            val scanningScriptConfig =
                Options(
                    metricsServer,
                    debugIdInApp,
                    cdn?.webAdProviders,
                    webDebugEnabled,
                    forceBlockOnLoad,
                    cdn?.webAdReporterEnabled,
                    cdn?.webAdReporterEndpoint,
                    cdn?.webEnabled,
                    cdn?.webErrorsTagsToReport,
                    cdn?.webExclusionScanningRules,
                    cdn?.webPassbackVariables,
                    cdn?.webMalwareScanningRules,
                    cdn?.webAutoCloseInterstitials,
                    cdn?.webExpandablesRate,
                    cdn?.webCreativeSamplingRate,
                    cdn?.webScanningEnabled,
                )
            // Arguments are positional, so their order must match the constructor exactly. Without
            // remote rates, init, update and both detection samplings compare against 0.0 and come
            // out false. Submit and callback share one draw: submit rate 0.5 and callback rate 0.2
            // with a draw of 0.3 give submit true and callback false. The non-native and native
            // sampling rate and scanning flag both receive the same remote environmentSamplingRate
            // and scanningEnabled, defaulting to 0.0025 and true.
            return SdkConfig(
                propertyId,
                enabled,
                httpCachingEnabled,
                configTimeToLive,
                initSamplingRandom < (cdn?.initSamplingRate ?: 0.0),
                updateSamplingRandom < (cdn?.updateSamplingRate ?: 0.0),
                cdn?.adReporterEnabled ?: true,
                adReporterMode,
                cdn?.errorsTagsToReport ?: defaultErrorsTagsToReport,
                detectionObservingMode,
                detectionObservingRandom < (cdn?.detectionObservingSubmitRate ?: 0.0),
                detectionObservingRandom < (cdn?.detectionObservingCallbackRate ?: 0.0),
                cdn?.integrationEnabled ?: true,
                cdn?.integrationFindPreferByField ?: false,
                cdn?.integrationFindFallbackToAlternative ?: false,
                cdn?.integrationIntegrationPreferByImported ?: false,
                cdn?.integrationIntegrationFallbackToAlternative ?: false,
                cdn?.integrationIntegrationImportedValues ?: emptyIntegrationImportedValues,
                cdn?.environmentSamplingRate ?: 0.0025,
                cdn?.scanningEnabled ?: true,
                cdn?.environmentSamplingRate ?: 0.0025,
                cdn?.scanningEnabled ?: true,
                cdn?.virtualMemoryThreshold ?: defaultScanningVirtualMemoryThreshold,
                cdn?.deviceMemoryThreshold ?: defaultScanningDeviceMemoryThreshold,
                slotMatchingMode,
                cdn?.exclusionEnvironmentPolicy ?: defaultExclusionEnvironmentPolicy,
                cdn?.exclusionEnvironmentInclude ?: defaultExclusionEnvironmentInclude,
                cdn?.exclusionEnvironmentExclude ?: defaultExclusionEnvironmentExclude,
                // A malformed error URL falls back to the metrics server URL itself.
                try {
                    // Uri appends a werror segment to the metrics server path, so a server whose
                    // path is "/" yields "/werror".
                    URL(
                        Uri.parse(metricsServer.toString())
                            .buildUpon()
                            .apply {
                                appendPath("werror")
                            }
                            .build()
                            .toString(),
                    )
                } catch (e: MalformedURLException) {
                    metricsServer
                },
                resolvedConfig?.names,
                cdnUrl,
                cdn?.scanningScriptServer ?: fallbackCdnUrl,
                scanningScriptConfig,
            )
        }
    }

    /**
     * Builds "<scanningScriptServer>/<propertyId>/sdk/38/wrap.js"; appendPath encodes each
     * segment, so a slash inside the key cannot add path levels.
     */
    fun buildWrapUrl(request: ScriptRequest): URL {
        // The four segments are appended after whatever path the script server already has, so a
        // base path stays as a prefix.
        val wrapUrl =
            Uri.parse(this.scanningScriptServer.toString())
                .buildUpon()
                .appendPath(this.propertyId.value)
                .appendPath("sdk")
                .appendPath("38")
                .appendPath("wrap.js")
                .build()
                .toString()
        // A result that fails URL parsing falls back to the bare script server, without property
        // id or file name.
        return try {
            URL(wrapUrl)
        } catch (e: MalformedURLException) {
            this.scanningScriptServer
        }
    }

    // Copies every Options field plus scanningParams.config.settings into a ReportAdConfig and
    // turns it into a JSON string for the web view; a failed result is replaced by a default
    // rather than returned.
    fun createWebViewConfig(scanningParams: ScanningParams): WebViewConfig {
        val input =
            ReportAdSupport.ReportAdConfig(
                propertyId,
                scanningScriptConfig.metricsServer,
                scanningParams.config.settings,
                scanningScriptConfig.adReporterEnabled,
                scanningScriptConfig.adReporterEndpoint,
                scanningScriptConfig.adProviders,
                scanningScriptConfig.debugIdInApp,
                scanningScriptConfig.debugEnabled,
                scanningScriptConfig.forceBlockOnLoad,
                scanningScriptConfig.enabled,
                scanningScriptConfig.errorsTagsToReport,
                scanningScriptConfig.exclusionScanningRules,
                scanningScriptConfig.passbackVariables,
                scanningScriptConfig.malwareScanningRules,
                scanningScriptConfig.autoCloseInterstitials,
                scanningScriptConfig.expandablesRate,
                scanningScriptConfig.creativeSamplingRate,
                scanningScriptConfig.scanningEnabled,
            )
        // The encoded value is decoded as UTF-8 into text; a failure at either step is wrapped as
        // ConfigInWebViewGeneratingFailed, which is then only used to pick the default below.
        val configResult =
            when (val encoded = Parser.converter.encodeJsonValue(input, ConfigEncoder(ReportAdSupport.ReportAdConfig))) {
                is Result.Success ->
                    when (val decoded = Parser.converter.decodeUtf8(encoded.value)) {
                        is Result.Success -> Result.Success(ReportAdSupport.JsonLiteral(decoded.value))
                        is Result.Failure ->
                            Result.Failure(Error.ConfigInWebViewGeneratingFailed.from(decoded.error))
                    }
                is Result.Failure ->
                    Result.Failure(Error.ConfigInWebViewGeneratingFailed.from(encoded.error))
            }

        // Generation failures leave the web view with an empty config.
        val script =
            when (configResult) {
                is Result.Success -> configResult.value
                is Result.Failure -> ReportAdSupport.JsonLiteral.DEFAULT
            }
        // Passing this as owner lets holders of the web-view config reach the SdkConfig that built
        // it.
        return WebViewConfig(this, script)
    }
}
