package com.melrelix.playwiresdk

/**
 * Bidding settings of an ad unit, as given by Ramp. Nothing reads its fields yet.
 */
class PWAdUnitBidding internal constructor()
