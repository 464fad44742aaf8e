package com.melrelix.playwiresdk

/**
 * One configuration entry of an ad unit (PWAdUnit.adUnitConfigs). Nothing reads its fields yet.
 */
internal class PWAdUnitConfig
