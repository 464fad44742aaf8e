package com.lorvemex.android.sdk

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL

internal class SdkConfig(
    val appKey: PropertyId,
    val sampled: Boolean,
    val enabled: Boolean,
    val timeoutConfig: Weighting,
    val belowRateOne: Boolean,
    val belowRateTwo: Boolean,
    val reportEnabled: Boolean,
    val reporterMode: AdReporter.Mode,
    val ignoredErrors: Set<Error.Tag>,
    val detectionMode: DetectionObserving.Mode,
    val belowRateThree: Boolean,
    val belowRateFour: Boolean,
    val featureM: Boolean,
    val featureN: Boolean,
    val featureO: Boolean,
    val featureP: Boolean,
    val featureQ: Boolean,
    val slotIds: IntArray,
    val rateThreshold: Double,
    val featureT: Boolean,
    val secondRate: Double,
    val featureV: Boolean,
    val primaryPolicy: MemoryThreshold,
    val secondaryPolicy: MemoryThreshold,
    val slotMatching: SlotMatching.Config.Strategy,
    val includeExcludeMode: Policy,
    val primaryFilter: UrlRegexFilter,
    val secondaryFilter: UrlRegexFilter,
    val errorUrl: URL,
    val extraScripts: Array<String>?,
    val cdnBaseUrl: URL,
    val baseUrlWithPath: URL,
    val options: Options,
) {
    companion object {
        val defaultBaseUrl = URL("https://protected-by.clarium.io/")
        val cdnUrl = URL(System.getProperty("lorvemex.cdnUrl") ?: "https://cdn.lorvemex-integrations.net/")
        val fallbackCdnUrl = URL("https://cdn.lorvemex-integrations.net/")
        val defaultTimeoutConfig = Weighting.Weighted(3600.0)
        val defaultIgnoredErrors = emptySet<Error.Tag>()
        val emptySlotIds = IntArray(0)
        val defaultSecondaryPolicy = MemoryThreshold.None
        val defaultPrimaryPolicy = defaultSecondaryPolicy
        val defaultIncludeExcludeMode = Policy.DisallowIncludeExclude
        val defaultSecondaryFilter = UrlRegexFilter.EMPTY
        val defaultPrimaryFilter = defaultSecondaryFilter
        val defaultReporterMode = AdReporter.Mode.WithSlotMatching
        val defaultDetectionMode = DetectionObserving.Mode.Disabled
    }

    /**
     * JSON sections handed unchanged into the script input of the web view; any of them may be
     * null.
     */
    class Options(
        val url: URL,
        val slotId: Int,
        val appConfig: JsonValue?,
        val sizeConfig: JsonValue?,
        val layoutConfig: JsonValue?,
        val sdkConfig: JsonValue?,
        val bannerConfig: JsonValue?,
        val videoConfig: JsonValue?,
        val nativeConfig: JsonValue?,
        val interstitialConfig: JsonValue?,
        val rewardedConfig: JsonValue?,
        val mraidConfig: JsonValue?,
        val vastConfig: JsonValue?,
        val iframeConfig: JsonValue?,
        val ampConfig: JsonValue?,
        val webViewConfig: JsonValue?,
    )

    /**
     * Pairs the generated script with the configuration that produced it.
     */
    class WebViewConfig(
        val owner: SdkConfig,
        val config: ReportAdSupport.JsonLiteral,
    )

    object Factory {
        fun create(
            settings: Settings,
            resolvedConfig: CdnConfigResolver.Resolution?,
            sampleRateOne: Int,
            randGeneratedSampleRate: Double,
            rate: Double,
            rateTwo: Double,
            rateThree: Double,
        ): SdkConfig {
            // Without a resolved config or a remote environment, the in-app environment decides
            // which local and remote values win below.
            val environment = resolvedConfig?.let { it.config.mergePolicy ?: MergePolicy.InApp } ?: MergePolicy.InApp
            // A key from the resolved config takes precedence over the locally configured key.
            val appKey = resolvedConfig?.let { it.propertyId ?: settings.core } ?: settings.core
            // Local settings and remote values are reconciled per environment.
            val sampleRateSentinel =
                MergePolicy.select(environment, settings.enableRate, resolvedConfig?.config?.enableRate) ?: 1.0
            // When neither local settings nor the remote config give a value, the SDK counts as
            // enabled.
            val enabledSentinel =
                MergePolicy.select(environment, settings.enableHTTPCache, resolvedConfig?.config?.httpCachingEnabled) ?: true
            // The draw is compared strictly, so with rate 0.25 a draw of 0.1 is sampled and 0.25
            // is not; the default 1.0 samples any draw below 1.0.
            val sampled = randGeneratedSampleRate < sampleRateSentinel
            val sdkJsonSentinel =
                MergePolicy.select(
                    environment,
                    settings.forceBlockOnLoadCopy,
                    resolvedConfig?.config?.webDebugEnabled,
                )
            val layoutJsonSentinel = settings.forceBlockOnLoad
            // With no local reporter mode, reporting matches slots, which keeps slot matching on
            // unless explicitly turned off.
            val reporterEnabledSentinel = settings.adReporterMode ?: defaultReporterMode
            val detectionEnabledSentinel = settings.detectionObservingMode ?: defaultDetectionMode
            val reporterMatchesSlots =
                when (reporterEnabledSentinel) {
                    AdReporter.Mode.WithoutSlotMatching -> false
                    AdReporter.Mode.WithSlotMatching -> true
                }
            val detectionEnabled =
                when (detectionEnabledSentinel) {
                    is DetectionObserving.Mode.Disabled -> false
                    is DetectionObserving.Mode.WithoutSlotMatching,
                    is DetectionObserving.Mode.WithSlotMatching,
                    -> true
                }
            // Slot matching is disabled only when neither the reporter nor detection needs it.
            val mode =
                if (!reporterMatchesSlots && !detectionEnabled) {
                    SlotMatching.Config.Strategy.Disabled
                } else {
                    SlotMatching.Config.Strategy.MatchingWithHeuristics
                }
            val cdn = resolvedConfig?.config
            val baseUrl = cdn?.metricsServer ?: defaultBaseUrl
            val timeout = cdn?.configTimeToLive ?: defaultTimeoutConfig

            // These options are built once per config and reused by every web-view config created
            // from it.
            val cdnConfigSentinel =
                Options(
                    baseUrl,
                    sampleRateOne,
                    cdn?.webAdProviders,
                    sdkJsonSentinel,
                    layoutJsonSentinel,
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
            // With no remote thresholds each bound is 0.0, so the threshold flags are set only for
            // a negative rate.
            return SdkConfig(
                appKey,
                sampled,
                enabledSentinel,
                timeout,
                rate < (cdn?.initSamplingRate ?: 0.0),
                rateTwo < (cdn?.updateSamplingRate ?: 0.0),
                cdn?.adReporterEnabled ?: true,
                reporterEnabledSentinel,
                cdn?.errorsTagsToReport ?: defaultIgnoredErrors,
                detectionEnabledSentinel,
                rateThree < (cdn?.detectionObservingSubmitRate ?: 0.0),
                rateThree < (cdn?.detectionObservingCallbackRate ?: 0.0),
                cdn?.integrationEnabled ?: true,
                cdn?.integrationFindPreferByField ?: false,
                cdn?.integrationFindFallbackToAlternative ?: false,
                cdn?.integrationIntegrationPreferByImported ?: false,
                cdn?.integrationIntegrationFallbackToAlternative ?: false,
                cdn?.integrationIntegrationImportedValues ?: emptySlotIds,
                cdn?.environmentSamplingRate ?: 0.0025,
                cdn?.scanningEnabled ?: true,
                cdn?.environmentSamplingRate ?: 0.0025,
                cdn?.scanningEnabled ?: true,
                cdn?.virtualMemoryThreshold ?: defaultPrimaryPolicy,
                cdn?.deviceMemoryThreshold ?: defaultSecondaryPolicy,
                mode,
                cdn?.exclusionEnvironmentPolicy ?: defaultIncludeExcludeMode,
                cdn?.exclusionEnvironmentInclude ?: defaultSecondaryFilter,
                cdn?.exclusionEnvironmentExclude ?: defaultPrimaryFilter,
                // A malformed error URL falls back to the base URL itself.
                try {
                    URL(
                        Uri.parse(baseUrl.toString())
                            .buildUpon()
                            .apply {
                                appendPath("werror")
                            }
                            .build()
                            .toString(),
                    )
                } catch (e: MalformedURLException) {
                    baseUrl
                },
                resolvedConfig?.names,
                cdnUrl,
                cdn?.scanningScriptServer ?: fallbackCdnUrl,
                cdnConfigSentinel,
            )
        }
    }

    /**
     * Builds "<baseUrlWithPath>/<appKey>/sdk/38/wrap.js"; appendPath encodes each segment, so a
     * slash inside the key cannot add path levels.
     */
    fun buildWrapUrl(request: ScriptRequest): URL {
        val wrapUrl =
            Uri.parse(this.baseUrlWithPath.toString())
                .buildUpon()
                .appendPath(this.appKey.value)
                .appendPath("sdk")
                .appendPath("38")
                .appendPath("wrap.js")
                .build()
                .toString()
        // A URL that java.net.URL rejects falls back to the bare base URL instead of failing the
        // caller.
        return try {
            URL(wrapUrl)
        } catch (e: MalformedURLException) {
            this.baseUrlWithPath
        }
    }

    /**
     * Always returns a config; generation errors are not thrown to the caller.
     */
    fun createWebViewConfig(runtime: ScanningParams): WebViewConfig {
        val input =
            ReportAdSupport.ReportAdConfig(
                appKey,
                options.url,
                runtime.config.settings,
                options.sdkConfig,
                options.bannerConfig,
                options.appConfig,
                options.slotId,
                options.sizeConfig,
                options.layoutConfig,
                options.videoConfig,
                options.nativeConfig,
                options.interstitialConfig,
                options.rewardedConfig,
                options.mraidConfig,
                options.vastConfig,
                options.iframeConfig,
                options.ampConfig,
                options.webViewConfig,
            )
        // The input is encoded and decoded again, and a failure at either step is reported as
        // ConfigInWebViewGeneratingFailed.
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
        return WebViewConfig(this, script)
    }
}
