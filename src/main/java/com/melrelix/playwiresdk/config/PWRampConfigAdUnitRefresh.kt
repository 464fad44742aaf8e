package com.melrelix.playwiresdk.config

/**
 * The refresh behaviour of an ad unit from Ramp. Nothing reads its fields yet.
 */
class PWRampConfigAdUnitRefresh internal constructor()
