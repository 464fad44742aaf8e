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
    val ignoredErrors: Set<Error.Kind>,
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
    val primaryPolicy: Policy,
    val secondaryPolicy: Policy,
    val slotMatching: SlotMatching.Config.Strategy,
    val includeExcludeMode: IncludeExcludeMode,
    val primaryFilter: Filter,
    val secondaryFilter: Filter,
    val errorUrl: URL,
    val extraScripts: Array<String>?,
    val cdnBaseUrl: URL,
    val baseUrlWithPath: URL,
    val options: Options,
) {
    companion object {
        val defaultBaseUrl = URL("https://protected-by.clarium.io/")
        val cdnUrl = URL("https://cdn.lorvemex-integrations.net/")
        val fallbackCdnUrl = URL("https://cdn.lorvemex-integrations.net/")
        val defaultTimeoutConfig = Weighting.Fixed(3600.0)
        val defaultIgnoredErrors = emptySet<Error.Kind>()
        val emptySlotIds = IntArray(0)
        val defaultSecondaryPolicy = Policy.Default
        val defaultPrimaryPolicy = defaultSecondaryPolicy
        val defaultIncludeExcludeMode = IncludeExcludeMode.DisallowIncludeExclude
        val defaultSecondaryFilter = Filter.Default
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
        val config: InjectedConfig.Script,
    )

    object Factory {
        fun create(
            settings: Settings,
            resolvedConfig: CdnConfigResolver.ResolvedConfig?,
            sampleRateOne: Int,
            randGeneratedSampleRate: Double,
            rate: Double,
            rateTwo: Double,
            rateThree: Double,
        ): SdkConfig {
            // Without a resolved config or a remote environment, the in-app environment decides
            // which local and remote values win below.
            val environment = resolvedConfig?.let { it.remote.environment ?: Environment.InApp } ?: Environment.InApp
            // A key from the resolved config takes precedence over the locally configured key.
            val appKey = resolvedConfig?.let { it.appKey ?: settings.appKey } ?: settings.appKey
            // Local settings and remote values are reconciled per environment.
            val sampleRateSentinel =
                Environment.select(environment, settings.rate, resolvedConfig?.remote?.sampleRate) ?: 1.0
            // When neither local settings nor the remote config give a value, the SDK counts as
            // enabled.
            val enabledSentinel =
                Environment.select(environment, settings.enabled, resolvedConfig?.remote?.enabled) ?: true
            // The draw is compared strictly, so with rate 0.25 a draw of 0.1 is sampled and 0.25
            // is not; the default 1.0 samples any draw below 1.0.
            val sampled = randGeneratedSampleRate < sampleRateSentinel
            val sdkJsonSentinel =
                Environment.select(
                    environment,
                    settings.sdkJson,
                    resolvedConfig?.remote?.sizeConfig,
                )
            val layoutJsonSentinel = settings.layoutJson
            // With no local reporter mode, reporting matches slots, which keeps slot matching on
            // unless explicitly turned off.
            val reporterEnabledSentinel = settings.reporterMode ?: defaultReporterMode
            val detectionEnabledSentinel = settings.detectionMode ?: defaultDetectionMode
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
            val cdn = resolvedConfig?.remote
            val baseUrl = cdn?.reportingUrl ?: defaultBaseUrl
            val timeout = cdn?.timeoutConfig ?: defaultTimeoutConfig

            // These options are built once per config and reused by every web-view config created
            // from it.
            val cdnConfigSentinel =
                Options(
                    baseUrl,
                    sampleRateOne,
                    cdn?.appConfig,
                    sdkJsonSentinel,
                    layoutJsonSentinel,
                    cdn?.sdkConfig,
                    cdn?.bannerConfig,
                    cdn?.videoConfig,
                    cdn?.nativeConfig,
                    cdn?.interstitialConfig,
                    cdn?.rewardedConfig,
                    cdn?.mraidConfig,
                    cdn?.vastConfig,
                    cdn?.iframeConfig,
                    cdn?.ampConfig,
                    cdn?.webViewConfig,
                )
            // With no remote thresholds each bound is 0.0, so the threshold flags are set only for
            // a negative rate.
            return SdkConfig(
                appKey,
                sampled,
                enabledSentinel,
                timeout,
                rate < (cdn?.thresholdOne ?: 0.0),
                rateTwo < (cdn?.thresholdTwo ?: 0.0),
                cdn?.reportEnabled ?: true,
                reporterEnabledSentinel,
                cdn?.ignoredErrors ?: defaultIgnoredErrors,
                detectionEnabledSentinel,
                rateThree < (cdn?.thresholdThree ?: 0.0),
                rateThree < (cdn?.thresholdFour ?: 0.0),
                cdn?.featureM ?: true,
                cdn?.featureN ?: false,
                cdn?.featureO ?: false,
                cdn?.featureP ?: false,
                cdn?.featureQ ?: false,
                cdn?.slotIds ?: emptySlotIds,
                cdn?.rateThreshold ?: 0.0025,
                cdn?.featureT ?: true,
                cdn?.rateThreshold ?: 0.0025,
                cdn?.featureT ?: true,
                cdn?.primaryPolicy ?: defaultPrimaryPolicy,
                cdn?.secondaryPolicy ?: defaultSecondaryPolicy,
                mode,
                cdn?.includeExcludeMode ?: defaultIncludeExcludeMode,
                cdn?.primaryFilter ?: defaultSecondaryFilter,
                cdn?.secondaryFilter ?: defaultPrimaryFilter,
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
                resolvedConfig?.extraScripts,
                cdnUrl,
                cdn?.wrapBaseUrl ?: fallbackCdnUrl,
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
    fun createWebViewConfig(runtime: Constants.Runtime): WebViewConfig {
        val input =
            InjectedConfig.Script.Input(
                appKey,
                options.url,
                runtime.info,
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
            when (val encoded = Serialization.encode(input, ConfigEncoder(InjectedConfig.Script.Input.serializer))) {
                is Result.Success ->
                    when (val decoded = Serialization.decode(encoded.value)) {
                        is Result.Success -> Result.Success(InjectedConfig.Script(decoded.value))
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
                is Result.Failure -> InjectedConfig.Script.empty
            }
        return WebViewConfig(this, script)
    }
}
