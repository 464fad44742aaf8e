package com.melrelix.playwiresdk.config

/**
 * Represents the configuration parameters for a config file from Ramp.
 * @property publisherId The publisher ID for the config file.
 * @property appId The app ID for the config file.
 * @property version The version used in the config file.
 * @property rampEnvironment The Ramp environment for the config file.
 */
data class PWConfigFileMetadata(
    val publisherId: String,
    val appId: String,
    val version: String,
    val rampEnvironment: RampEnvironment
) {
    /**
     * Ramp environment of the config file; only these two exist, and their order fixes each
     * ordinal.
     */
    enum class RampEnvironment {
        Staging,
        Production
    }
}
