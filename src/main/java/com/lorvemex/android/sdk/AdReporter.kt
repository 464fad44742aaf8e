/*
 * Declares AdReporter's public Mode enum, which maps its two constants to the integers 0 and 1.
 */
package com.lorvemex.android.sdk

@LorvemexAPI
class AdReporter {
    /**
     * Whether a reported ad is matched to its ad slot. rawValue is what the in-app werror payload
     * carries.
     */
    @LorvemexAPI
    enum class Mode(val rawValue: Int) {
        @LorvemexAPI
        WithoutSlotMatching(0),

        @LorvemexAPI
        WithSlotMatching(1),
    }
}
