package com.melrelix.playwiresdk.config

/**
 * Represents the configuration for a bidder from Ramp.
 * @property enabled whether the demand partner is enabled.
 * @property id the ID for the demand partner.
 */
@ConsistentCopyVisibility
data class PWBidderRampConfig internal constructor(
    val enabled: Boolean,
    val id: String?
)
