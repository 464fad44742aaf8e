package com.melrelix.playwiresdk

/**
 * Configuration parameters for supported ad server types, parsed from Ramp.
 *
 * @property name name of the ad network as defined in Ramp.
 * @property timeout ad response timeout.
 */
@ConsistentCopyVisibility
internal data class PWAdServerConfig internal constructor(
    val name: String,
    val serverType: PWAdServerType,
    val host: String?,
    val account: String?,
    val useGeo: Boolean?,
    val isTest: Boolean?,
    val timeout: Int?
)
