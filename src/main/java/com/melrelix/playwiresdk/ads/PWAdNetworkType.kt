package com.melrelix.playwiresdk.ads

/**
 * The type an ad network is looked up by. No network type is defined yet: the values come with
 * the networks themselves.
 */
enum class PWAdNetworkType
