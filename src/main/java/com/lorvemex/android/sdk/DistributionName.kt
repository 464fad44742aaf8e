package com.lorvemex.android.sdk

/**
 * Either no name at all or a text name.
 */
internal sealed class DistributionName {
    object Empty: DistributionName()
    class Text(val text: String): DistributionName()
}
