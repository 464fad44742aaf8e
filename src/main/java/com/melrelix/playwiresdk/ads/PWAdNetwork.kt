package com.melrelix.playwiresdk.ads

/**
 * An ad network available in the SDK, as returned by PWAdNetworkProviderInterface.
 */
interface PWAdNetwork
