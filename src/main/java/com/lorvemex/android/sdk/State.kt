package com.lorvemex.android.sdk

/**
 * Idle until a config load succeeds; Loaded then carries that payload.
 */
internal sealed class State {
    object Idle : State()
    internal class Loaded(val payload: ReportAdSupport.ReportAdData) : State()
}
