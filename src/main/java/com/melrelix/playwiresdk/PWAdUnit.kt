package com.melrelix.playwiresdk

/**
 * Configuration parameters for a single ad unit, parsed from Ramp.
 *
 * @property name name of the ad unit as defined in Ramp.
 * @property mode mode of the ad unit.
 * @property gadSizes ad sizes of the ad unit.
 * @property bidding a configuration object that contains bidding related parameters.
 * @property customTargets dictionary of custom targeting keys and their values.
 */
@ConsistentCopyVisibility
internal data class PWAdUnit internal constructor(
    val name: String,
    internal val adUnitConfigs: List<PWAdUnitConfig>?,
    internal val strategy: PWAdBidStrategyType?,
    val mode: PWAdMode,
    internal val autorefreshTime: Double?,
    internal val refresh: PWBannerRefresh?,
    internal val gadUnitId: String,
    internal val appLovinUnitId: String?,
    internal val appLovinRatio: Double?,
    internal val appLovinRefreshEnabled: Boolean?,
    internal val gadSizes: List<PWAdSize>?,
    internal val includeNative: Boolean,
    internal val bidding: PWAdUnitBidding?,
    internal val customTargets: Map<String, String>?
)
