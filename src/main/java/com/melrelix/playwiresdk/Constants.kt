/*
 * Holds the SDK's fixed values: its version string, the platform tag, file names and hosts for
 * fetching the Ramp config, and keys used elsewhere.
 */
package com.melrelix.playwiresdk

internal object Constants {
    const val Version = "13.1.0-beta.1"
    /**
     * The unit is hours, held as a Long.
     */
    const val AppOpenAdExpirationTimeInHours = 4L
    const val InitPlatform = "android"

    // Init "Ramp"
    const val InitFileExtension = "json"
    const val InitConfigVersionDefault = "config"
    /**
     * Built from InitFileExtension at compile time, so it reads mobile_config.json; changing the
     * extension changes this name too.
     */
    const val InitRampConfig = "mobile_config.$InitFileExtension"
    const val InitRampEnvironmentKey = "InitRampEnvironment"
    const val InitRampAppsPath = "apps"
    const val InitRampProductionHost = "https://config.adsdk.example"
    const val PWInitRampStagingHost = "https://config.stg.adsdk.example"
    const val PMInitRampStagingHost = "https://configs-dev.adsdk.example"

    // GMA SDK metadata key
    const val InitGADApplicationIdentifierKey = "com.google.android.gms.ads.APPLICATION_ID"

    const val AdNetworkParamGAMAdRequestBuilder = "GAMAdRequestBuilder"

    // Other
    const val TestModeKey = "app_test_ad"
    const val RampAnalyticsHost = "https://cdn.adsdk.example/analytics"
    const val RampServerConfigAmazonName = "Amazon"
}
