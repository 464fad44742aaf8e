package com.lorvemex.android.sdk

/**
 * Immutable snapshot of an instance's configuration; an update replaces it as a whole under
 * Lorvemex.lock.
 */
class SdkState internal constructor(
    internal val settings: Settings,
    internal val siteConfig: SiteConfigLoader.SiteConfig,
    internal val sdkConfig: SdkConfig
)
