package com.lorvemex.android.sdk

/**
 * Either no measure at all or a double value.
 */
internal sealed class Measure {
    object NoneMeasure : Measure()
    class DoubleMeasure(val value: Double) : Measure()
}
