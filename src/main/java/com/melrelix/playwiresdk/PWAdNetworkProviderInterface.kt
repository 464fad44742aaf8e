package com.melrelix.playwiresdk

import com.melrelix.playwiresdk.ads.PWAdNetwork
import com.melrelix.playwiresdk.ads.PWAdNetworkType

/**
 * Public interface, defining how to work with ad networks.
 */
interface PWAdNetworkProviderInterface {

    /**
     * Get the ad network for given type.
     *
     * @param type the ad network type as defined by PWAdNetworkType.
     */
    fun getAdNetworkForType(type: PWAdNetworkType): PWAdNetwork?

    /**
     * Get ad networks currently available in the SDK.
     */
    val availableAdNetworks: List<PWAdNetwork>
}
