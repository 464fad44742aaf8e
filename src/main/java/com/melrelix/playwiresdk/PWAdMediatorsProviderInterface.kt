package com.melrelix.playwiresdk

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.melrelix.playwiresdk.mediation.PWAdMediator

/**
 * Public interface, defining how to work with ad mediators (media ad networks).
 */
interface PWAdMediatorsProviderInterface {

    /**
     * Set the factory creating the ad mediator.
     *
     * @param factory function creating an ad mediator instance.
     */
    fun setMediatorClassForMediatorType(factory: () -> PWAdMediator)

    /**
     * Configure the request builder with ad mediator targeting keys.
     *
     * @param requestBuilder request builder to add targeting keys to.
     */
    fun configureRequestBuilder(requestBuilder: AdManagerAdRequest.Builder)
}
