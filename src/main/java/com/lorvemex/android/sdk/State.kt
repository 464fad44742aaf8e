package com.lorvemex.android.sdk

/**
 * The scanning script's behaviour: Idle only monitors, Loaded reports the ad in its payload.
 */
internal sealed class State {
    object Idle : State()
    internal class Loaded(val payload: ReportAdSupport.ReportAdData) : State()
}
