/*
 * Runs the same decoder that SiteConfigLoader uses on JSON strings, then checks the results. The
 * first test covers profile picking by weight with device filters, the second covers decode errors
 * located at their field and time-to-live clamping, and the third covers how the merge policy
 * chooses between the app's setting and the remote one.
 */
package com.lorvemex.android.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules init rests on: decoding the config, picking and layering its profiles, and merging
 * the app's settings with the remote values.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    private fun decode(json: String): Result<CdnConfigResolver, Error> =
        Parser.converter.decodeJsonData(json.toByteArray(), DecodeConfigFunction(CdnConfigResolver.Companion), SafeCastAdapter(Parser.converter))

    /**
     * The cast straight to Success means a decode failure shows up as a ClassCastException, not as
     * an assertion message.
     */
    private fun resolver(json: String) = (decode(json) as Result.Success).value

    @Test
    fun profilesArePickedByCumulativeWeightLayeredInGroupOrderAndExcludeWins() {
        // A filter on this device's manufacturer, so an include with it always matches on the test
        // machine.
        val thisDevice = "{\"Android\": {\"manufacturer\": \"${Environment.shared.android.manufacturer}\"}}"
        // Group one splits weight 1:3 between a and b. Group two holds only d, which this device
        // matches. Group three holds c, which both includes and excludes this device.
        val resolver = resolver(
            "{\"common\": {\"inApp.enable.rate\": 0.5}," +
                " \"additionalConfigsDistributions\": [[{\"name\": \"a\", \"weight\": 1}, {\"name\": \"b\", \"weight\": 3}]," +
                " [{\"name\": \"d\", \"weight\": 1, \"filter\": {\"include\": $thisDevice}}]," +
                " [{\"name\": \"c\", \"weight\": 1, \"filter\": {\"include\": $thisDevice, \"exclude\": $thisDevice}}]]," +
                " \"additionalConfigs\": {\"a\": {\"settings\": {\"inApp.enable.rate\": 0.1, \"inApp.adReporter.enabled\": false}}," +
                " \"b\": {\"propertyId.alternative\": \"alternative-property-id-001\", \"settings\": {}}," +
                " \"c\": {\"settings\": {\"inApp.enable.rate\": 0.0}}, \"d\": {\"settings\": {\"inApp.enable.rate\": 0.9}}}}"
        )
        // 0.2 times the total weight of 4 is 0.8, which is below a's weight of 1, so a is picked.
        // d comes from the next group, and c is left out because exclude wins.
        val first = (resolver.resolve(0.2, Environment.shared) as Result.Success).value
        assertEquals(listOf("a", "d"), first.names.toList())
        // d's 0.9 replaces a's 0.1 and common's 0.5, because later groups are layered on top.
        assertEquals(0.9, first.config.enableRate!!, 0.0)
        // a's adReporter value survives because d does not set that key.
        assertEquals(false, first.config.adReporterEnabled)
        assertNull(first.propertyId)
        // 0.25 of the total weight 4 is the boundary of "a": it goes to "b".
        val boundary = (resolver.resolve(0.25, Environment.shared) as Result.Success).value
        assertEquals(listOf("b", "d"), boundary.names.toList())
        // b supplies the alternative property id; a has none.
        assertEquals("alternative-property-id-001", boundary.propertyId!!.value)
    }

    @Test
    fun badValuesFailTheDecodeAtTheirFieldAndTheTimeToLiveIsClamped() {
        fun cause(common: String): Error.ParserDecoding {
            // Unwraps the JSON-data error down to the field-level decode error inside it.
            val error = (decode("{\"common\": {$common}}") as Result.Failure).error
            return (error as Error.ParserDecodingJSONData).cause as Error.ParserDecoding
        }
        val time = cause("\"inApp.config.timeToLive\": \"soon\"")
        assertSame(Error.ParserDecodingTimeIntervalDecodingFailed, time.cause)
        // The path ends at the failing key, which shows the error is located at its field.
        assertTrue(time.path.toString(), time.path.last().startsWith("[inApp.config.timeToLive]"))
        // An unknown enum raw value, an unknown tag inside an array, and a string where a number
        // is expected each fail the decode.
        assertTrue(cause("\"inApp.config.mergePolicy\": \"sideways\"").cause is Error.ParserDecodingRawValueUnknown)
        assertTrue(cause("\"inApp.errors.tagsToReport\": [\"noSuchTag\"]").cause is Error.ParserDecodingRawValueUnknown)
        assertTrue(cause("\"inApp.enable.rate\": \"high\"").cause is Error.ParserDecodingJSONTypeUnexpected)

        fun timeToLive(value: String) = resolver("{\"common\": {\"inApp.config.timeToLive\": $value}}").defaultConfig.configTimeToLive
        // 60 is raised to the floor of 300, and 7200 is lowered to the ceiling of 3600.
        assertEquals(300.0, (timeToLive("60") as Weighting.Weighted).weight, 0.0)
        assertEquals(3600.0, (timeToLive("7200") as Weighting.Weighted).weight, 0.0)
        // An explicit null decodes as unweighted and does not fail.
        assertSame(Weighting.Unweighted.UNWEIGHTED, timeToLive("null"))
    }

    @Test
    fun theMergePolicyDecidesWhetherTheAppsSettingOrTheRemoteValueWins() {
        // The id has 27 characters from the allowed set, so Settings.with accepts it.
        val settings = (Settings.with("merge-policy-property-id-01", null, false, null, null, null) as Result.Success).value
        fun enabled(policy: String) = (Lorvemex.buildSdkConfig(
            settings,
            SiteConfigLoader.SiteConfig(resolver("{\"common\": {\"inApp.config.mergePolicy\": \"$policy\", \"inApp.httpCaching.enable\": true}}"))
        ) as Result.Success).value.httpCachingEnabled
        // With "inApp" the app's setting wins over the remote true; with "remote" the remote value
        // wins.
        assertEquals(false, enabled("inApp"))
        assertEquals(true, enabled("remote"))
    }
}
