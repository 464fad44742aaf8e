package com.melrelix.playwiresdk

/**
 * Ad mode types supported by the SDK.
 *
 * @param string name of the ad mode aligning with public API.
 */
internal enum class PWAdMode(val string: String) {
    /**
     * Each string may differ from its case name, e.g. Rewarded gives "rewarded_ad".
     */
    Banner("banner"),
    Interstitial("interstitial"),
    Rewarded("rewarded_ad"),
    AppOpenAd("app_open"),
    Native("native_ad");
}
