/*
 * Checks how Settings.with validates property ids. A 27-character id of letters, '-' and '_' is
 * accepted and kept as core.value, with or without the optional arguments. Other lengths or
 * characters fail with PropertyIdCreationFromStringFailed, caused by PropertyIdInvalidFormat.
 */
package com.lorvemex.android.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun acceptsA27CharacterPropertyIdAndRefusesOthers() {
        val valid = "abcdefghijklmnopqrstuvwxy-_"
        val settings = Settings.with(valid) as Result.Success
        assertEquals(valid, settings.value.core.value)
        val full = Settings.with(valid, 0.5, true, AdReporter.Mode.WithoutSlotMatching, DetectionObserving.Mode.Disabled, true)
        assertEquals(AdReporter.Mode.WithoutSlotMatching, (full as Result.Success).value.adReporterMode)

        // Covers 26 characters, 28 characters ending in '!', and 27 characters containing '.'.
        for (invalid in listOf(valid.drop(1), "$valid!", "abcdefghijklmnopqrstuvwxy.z")) {
            val error = (Settings.with(invalid) as Result.Failure).error
            assertTrue(error is Error.PropertyIdCreationFromStringFailed)
            assertTrue(error.cause is Error.PropertyIdInvalidFormat)
        }
        val error = (Settings.with("short", null, null, null, null, null) as Result.Failure).error
        assertTrue(error.cause is Error.PropertyIdInvalidFormat)
    }
}
