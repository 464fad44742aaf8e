package com.melrelix.playwiresdk.config

/**
 * Represents analytics settings in the app config file
 * @property enabled whether sampled analytics are enabled.
 * @property url the URL to which analytics should be sent.
 * @property samplingRate The rate at which analytics should be sampled, from
 * zero to one.
 */
data class PWAnalyticsSettings(
    val enabled: Boolean,
    val url: String?,
    val samplingRate: Double?
) {
    companion object {
        /**
         * Being const, DEFAULT_URL and DEFAULT_SAMPLING_RATE are inlined, so auto can use them
         * above their declarations.
         */
        val auto = PWAnalyticsSettings(
            enabled = true,
            url = DEFAULT_URL,
            samplingRate = DEFAULT_SAMPLING_RATE
        )

        const val DEFAULT_URL = "https://analytics.example/collect"
        /**
         * Fraction of analytics sampled: 0.05 is 5%.
         */
        const val DEFAULT_SAMPLING_RATE = 0.05
    }
}
