package com.melrelix.playwiresdk.mediation

/**
 * An ad mediator (a mediated ad network), created by the factory given to
 * PWAdMediatorsProviderInterface.
 */
interface PWAdMediator
