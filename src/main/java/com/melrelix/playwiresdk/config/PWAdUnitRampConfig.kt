package com.melrelix.playwiresdk.config

import com.melrelix.playwiresdk.PWAdUnitBidding

/**
 * Represents the configuration for an ad unit from Ramp.
 * @property alias an alias for the ad unit
 * @property unit the PWRampConfigAdUnitUnit of this ad unit
 * @property code the primary ad unit code to use
 * @property bidding the bidding settings for the ad unit
 * @property appLovinUnitId the AppLovin unit ID
 * @property appLovinRatio the ratio at which bids from AppLovin should be set
 * @property appLovinRefreshEnabled whether bids from AppLovin should be refreshed
 * @property sizes the sizes that should be requested for the ad unit
 * @property refresh the refresh behavior for this ad unit
 * @property includeNative whether the ad unit should include native assets
 * @property bids the bid configurations to set on the ad unit
 */
@ConsistentCopyVisibility
data class PWAdUnitRampConfig internal constructor(
    val alias: String,
    val unit: PWRampConfigAdUnitUnit,
    val code: String,
    val bidding: PWAdUnitBidding?,
    val appLovinUnitId: String?,
    val appLovinRatio: Double?,
    val appLovinRefreshEnabled: Boolean?,
    val sizes: List<List<Int>>,
    val refresh: PWRampConfigAdUnitRefresh?,
    val includeNative: Boolean,
    val bids: List<PWBidderRampConfig>
)
