package com.melrelix.playwiresdk.config

/**
 * The kind of unit an ad unit from Ramp is. Nothing reads its fields yet.
 */
class PWRampConfigAdUnitUnit internal constructor()
