/*
 * Robolectric tests of library start-up. They reset AppInitializer's singleton and run
 * LorvemexInitializer, or drive Lorvemex.init through initInstance and initWith, which publish a
 * config for a fresh property id and wait on the main looper for the completion. The tests check
 * what init publishes in Lorvemex.registration and pendingRegistration, and how additional config
 * profiles and their filters change the resulting sdkConfig. They also check which failures stop
 * publication and which werror reports reach the server. Reports are counted from a mark taken on
 * server.posts, so posts from earlier tests are ignored.
 */
package com.lorvemex.android.sdk

import android.os.Looper
import android.webkit.WebView
import androidx.startup.AppInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.concurrent.withLock

@RunWith(RobolectricTestRunner::class)
class LorvemexInitTest {
    @Test
    fun startupInitializerKeepsTheApplicationContext() {
        // AppInitializer caches its instance in a static field. Clearing it makes getInstance
        // build a fresh one, so initializeComponent runs LorvemexInitializer again instead of
        // returning a result already cached by another test in this sandbox.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        assertSame(AppContextHolder, AppInitializer.getInstance(app).initializeComponent(LorvemexInitializer::class.java))
        assertSame(app, AppContextHolder.getContext())
    }

    @Test
    fun initDownloadsTheConfigAndPublishesTheInstance() {
        // The one distribution holds a single profile of weight 1, so it is always picked. Its
        // settings override the common section, which is why adReporterEnabled ends false although
        // common sets it true.
        val lorvemex = initInstance(
            CdnStandIn.common(
                "\"inApp.adReporter.enabled\": true",
                extra = ", \"additionalConfigsDistributions\": [[{\"name\": \"quiet\", \"weight\": 1}]]," +
                    " \"additionalConfigs\": {\"quiet\": {\"settings\": {\"inApp.adReporter.enabled\": false}}}"
            )
        )
        // Read under registrationLock, the same lock initWith holds when it clears both fields.
        assertSame(lorvemex, Lorvemex.registrationLock.withLock { Lorvemex.registration })
        assertNull(Lorvemex.pendingRegistration)
        val sdkConfig = lorvemex.config.sdkConfig
        assertFalse(sdkConfig.adReporterEnabled)
        // The expected error URL is the server's url with "werror" appended, the address common
        // gives for the metrics server.
        assertEquals(CdnStandIn.server.url + "werror", sdkConfig.errorUrl.toString())
    }

    @Test
    fun aProfileWhoseConditionExcludesThisDeviceIsNotApplied() {
        val lorvemex = initInstance(
            CdnStandIn.common(
                extra = ", \"additionalConfigsDistributions\": [[{\"name\": \"quiet\", \"weight\": 1," +
                    " \"filter\": {\"include\": {\"Android\": {\"manufacturer\": \"no such maker\"}}}}]]," +
                    " \"additionalConfigs\": {\"quiet\": {\"settings\": {\"inApp.adReporter.enabled\": false}}}"
            )
        )
        // No device reports that manufacturer, so the profile's filter excludes it and
        // adReporterEnabled keeps the value it has without the profile, true.
        assertTrue(lorvemex.config.sdkConfig.adReporterEnabled)
    }

    @Test
    fun initFailsWithoutPublishingForAMissingMalformedOrUndefinedConfig() {
        // The settings name a 27-character property id that was never published, so the download
        // finds no config.json and init fails with Error.Unexpected. The published "{}" is never
        // read.
        val missing = initWith("{}") { (Settings.with("missing-property-id-0000000") as Result.Success).value }
        assertTrue((missing as Result.Failure).error is Error.Unexpected)
        val malformed = initWith("{\"common\": ")
        assertTrue((malformed as Result.Failure).error is Error.ParserDecodingJSONData)
        val undefined = initWith(CdnStandIn.common(extra = ", \"additionalConfigsDistributions\": [[{\"name\": \"nowhere\", \"weight\": 1}]]"))
        assertTrue((undefined as Result.Failure).error is Error.ConfigCDNResolutionMissingAdditionalConfig1)
        // initWith clears both fields before each call, so these nulls show that the last failing
        // init published nothing.
        assertNull(Lorvemex.registration)
        assertNull(Lorvemex.pendingRegistration)
    }

    @Test
    fun initReportIsSentOnlyWhenInitSamplingIsOn() {
        // Only posts added after this count are inspected.
        val mark = CdnStandIn.server.posts.size
        initInstance(CdnStandIn.common("\"inApp.init.sampling.rate\": 0.0"))
        // A rate of 0.0 sends no InAppInit report and 1.0 sends one. Both inits are counted from
        // the same mark, so the second list holds just the second init's report.
        assertEquals(emptyList<String>(), CdnStandIn.werrorLabels(mark))
        initInstance(CdnStandIn.common("\"inApp.init.sampling.rate\": 1.0"))
        assertEquals(listOf("InAppInit"), CdnStandIn.werrorLabels(mark))
    }

    @Test
    fun errorsAreSentOnlyWhenTheirTagIsListed() {
        val mark = CdnStandIn.server.posts.size
        // Each pass builds an instance that reports only one tag. An unlabelled message raises
        // PostMessageUnknownMessage, and the test expects it sent only under "postMessage", so
        // exactly one label arrives over both passes.
        for (tags in listOf("[\"hook\"]", "[\"postMessage\"]")) {
            val lorvemex = initInstance(CdnStandIn.common("\"inApp.errors.tagsToReport\": $tags"))
            WebView_Interface(lorvemex, WebView(RuntimeEnvironment.getApplication())).postMessage("no label")
            // Runs the handling posted by postMessage before the next pass replaces the instance.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("PostMessageUnknownMessage"), CdnStandIn.werrorLabels(mark))
    }

    @Test
    fun timedUpdateAppliesTheNewConfigAndReportsAFailedOne() {
        val lorvemex = initInstance(
            CdnStandIn.common("\"inApp.config.timeToLive\": 300", "\"inApp.errors.tagsToReport\": [\"timedUpdate\"]")
        )
        val id = lorvemex.config.settings.core.value
        // Rewrites the same property id's config with adReporter disabled, so the next timed
        // update has something new to apply.
        CdnStandIn.write(
            id, CdnStandIn.common(
                "\"inApp.config.timeToLive\": 300", "\"inApp.errors.tagsToReport\": [\"timedUpdate\"]",
                "\"inApp.adReporter.enabled\": false"
            )
        )
        // Advancing the looper by the 300-second timeToLive triggers the update. awaitMain then
        // waits for the background download to apply its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        awaitMain { if (lorvemex.config.sdkConfig.adReporterEnabled) null else true }

        val mark = CdnStandIn.server.posts.size
        // Without a config file the next timed update fails, and the "timedUpdate" tag lets that
        // failure be reported.
        File(CdnStandIn.root, "$id/config.json").delete()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        assertEquals(listOf("TimedUpdate"), awaitMain { CdnStandIn.werrorLabels(mark).ifEmpty { null } })
        // The failed update leaves the previously applied config in place.
        assertFalse(lorvemex.config.sdkConfig.adReporterEnabled)
    }
}
