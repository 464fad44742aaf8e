package com.melrelix.playwiresdk

/**
 * Refresh behaviour of a banner ad unit, the runtime form of PWRampConfigAdUnitRefresh. Nothing
 * reads its fields yet.
 */
internal class PWBannerRefresh
