/*
 * Robolectric tests of Lorvemex.reportAd and Lorvemex.scan. started resets AppInitializer and runs
 * LorvemexInitializer so the library holds the application context, then inits an instance from a
 * freshly published common config. Report tests play the page by answering the last script
 * evaluated in a WebView through its shadow's callback. Scan tests take the scanning WebView from
 * the instance's private oneOffScans cache by reflection and answer through its bridge with
 * one-off or detection messages tagged with Lorvemex.debugIdInApp. Every helper idles the main
 * looper after acting, since completions arrive there, and timeouts are driven with idleFor.
 */
package com.lorvemex.android.sdk

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.startup.AppInitializer
import com.lorvemex.android.sdk.ScanningParams.NameConstants.PrefixNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.google.android.gms.ads.nativead.NativeAd as GmaNativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd as GmaCustomAd

@RunWith(RobolectricTestRunner::class)
class ReportAndScanTest {
    /**
     * A Meta-style ad, read by its getters' names.
     */
    class MetaStyleAd(
        val advertiserName: String?, val adHeadline: String?, val adCallToAction: String?,
        val adUntrimmedBodyText: String?, val adCoverImage: MetaImage?, val adIcon: MetaImage?
    )

    class MetaImage(val url: String)

    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Starts the library as an app does (so it has the application context) and returns an instance.
     */
    private fun started(settings: (String) -> Settings = { (Settings.with(it) as Result.Success).value }): Lorvemex {
        // Clears AppInitializer's cached singleton so the initializer runs again in this test.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer.getInstance(app).initializeComponent(LorvemexInitializer::class.java)
        // The settings builder lets a test add optional Settings arguments for the new property
        // id.
        return initInstance(CdnStandIn.common(), settings)
    }

    /**
     * reportAd evaluates its script only with JavaScript on; the disabled case is tested
     * separately.
     */
    private fun jsWebView() = WebView(app).apply { settings.javaScriptEnabled = true }

    private fun report(lorvemex: Lorvemex, webView: WebView): List<Result<Any, Error>> {
        val results = mutableListOf<Result<Any, Error>>()
        val data = ReportAdSupport.ReportAdData("reporter@example.com", "6.2.0", true, null, null, null, null, null, null, "Covers the page", true)
        // The completion can run later, so results are collected and read after the looper idles.
        lorvemex.reportAd(webView, data) { results.add(it) }
        looper.idle()
        return results
    }

    /**
     * The page's answer to the last evaluated script.
     */
    private fun answer(webView: WebView, value: String?) {
        // Invoking the callback of the most recent evaluateJavascript call hands the SDK the
        // page's JSON-encoded return value, such as "true" or "\"no such ad\"".
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        looper.idle()
    }

    private fun scan(lorvemex: Lorvemex, target: ScanTarget): List<Result<Any, Error>> {
        val results = mutableListOf<Result<Any, Error>>()
        lorvemex.scan(target) { results.add(it) }
        looper.idle()
        return results
    }

    /**
     * The WebViews whose scan is pending, as the instance keeps them.
     */
    private fun pendingScans(lorvemex: Lorvemex): List<WebView> =
        (Lorvemex::class.java.getDeclaredField("oneOffScans").apply { isAccessible = true }.get(lorvemex) as WeakKeyCache<*, *>)
            .cache.keys.map { it.viewRef.get() as WebView }

    /**
     * Sends a label-prefixed message to the bridge registered under dynamicName, as the page
     * script would. The looper idles because handling is posted to the main thread.
     */
    private fun post(webView: WebView, label: String, json: String) {
        (shadowOf(webView).getJavascriptInterface(PrefixNames.dynamicName) as WebView_Interface).postMessage(label + json)
        looper.idle()
    }

    /**
     * A debug_id_inapp other than this process's Lorvemex.debugIdInApp marks a message as coming
     * from another instance, which the scan ignores.
     */
    private fun oneOff(isPassed: Boolean, debugIdInApp: Int = Lorvemex.debugIdInApp) =
        "{\"isPassed\": $isPassed, \"debug_id_inapp\": $debugIdInApp, \"debug_id_inwebview\": 3}"

    /**
     * The cast throws if the result is a success, failing the test.
     */
    private fun error(result: Result<Any, Error>): Error = (result as Result.Failure).error

    @Test
    fun reportAdEvaluatesTheReportScriptAndCompletesOnceWithThePagesAnswer() {
        val lorvemex = started()
        val webView = jsWebView()
        val results = report(lorvemex, webView)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains(ScanningParams.NameConstants.ReportNames.postReportName) && script.contains("reporter@example.com"))
        // No result is delivered until the page answers.
        assertEquals(0, results.size)
        answer(webView, "true")
        // Idling past the 7-second timeout shows that the completion is not called again, since
        // single() would throw on a second result.
        looper.idleFor(Duration.ofSeconds(8))
        assertEquals(Unit, (results.single() as Result.Success).value)
    }

    @Test
    fun reportAdCompletesWithTheScriptsErrorOrJavaScriptDisabled() {
        val lorvemex = started()
        val answered = jsWebView()
        val results = report(lorvemex, answered)
        answer(answered, "\"no such ad\"")
        // A JSON string answer becomes the script error's message, without its quotes.
        assertEquals("no such ad", (error(results.single()) as Error.ReportAdIntegratedScriptError).scriptMessage)

        // An object answer asks for the follow-up script a second later; its error answer completes.
        val followedUp = jsWebView()
        val followUpResults = report(lorvemex, followedUp)
        answer(followedUp, "{}")
        // Kept to show that a different script is evaluated after the delay.
        val first = shadowOf(followedUp).lastEvaluatedJavascript
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(first != shadowOf(followedUp).lastEvaluatedJavascript)
        answer(followedUp, "{\"sr\": \"not reported\"}")
        assertEquals("not reported", (error(followUpResults.single()) as Error.ReportAdDedicatedScriptError).scriptMessage)

        val disabled = WebView(app).apply { settings.javaScriptEnabled = false }
        val disabledResults = report(lorvemex, disabled)
        // Nothing is evaluated with JavaScript off. After idling past the timeout, the single
        // result is still ReportAdWebViewJavaScriptDisabled rather than ReportAdTimedOut.
        assertNull(shadowOf(disabled).lastEvaluatedJavascript)
        looper.idleFor(Duration.ofSeconds(8))
        assertSame(Error.ReportAdWebViewJavaScriptDisabled, error(disabledResults.single()))
        // Each earlier report completed exactly once, despite the idling that followed.
        assertEquals(listOf(1, 1), listOf(results.size, followUpResults.size))
    }

    @Test
    fun reportAdTimesOutAfterSevenSecondsAndIgnoresALateAnswer() {
        val lorvemex = started()
        val webView = jsWebView()
        val results = report(lorvemex, webView)
        // With 6999 ms nothing has arrived and 1 ms more brings ReportAdTimedOut, so the timeout
        // is exactly 7000 ms of looper time.
        looper.idleFor(Duration.ofMillis(6999))
        assertEquals(0, results.size)
        looper.idleFor(Duration.ofMillis(1))
        assertSame(Error.ReportAdTimedOut, error(results.single()))
        // The late answer adds no second result.
        answer(webView, "true")
        assertEquals(1, results.size)
    }

    @Test
    fun nativeAdScanLoadsTheAdIntoTheScanningWebViewAndFinishesWithTheOneOffAnswer() {
        val lorvemex = started()
        // The ad has headline, body and call to action text, no icon and one image; the expected
        // script below shows how they are encoded.
        val ad = GmaNativeAd("Headline", "Body", "Install", null, listOf(GmaNativeAd.Image(Uri.parse("https://img.test/1.png"))))
        val results = scan(lorvemex, ScanTarget.NativeAdTarget(NativeAd.GMA(ad)))
        // The pending scan must keep its WebView through a collection.
        System.gc()
        // pendingScans casts viewRef.get() to WebView, so a WebView collected by the gc call above
        // would fail here. single() also shows that exactly one scan is pending.
        val webView = pendingScans(lorvemex).single()
        assertTrue(webView is ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d)
        assertTrue(shadowOf(webView).webViewClient is LorvemexNativeScanningWebViewClient)
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("about:blank", load.baseUrl)
        // The fields go into a JSON object assigned in the page script. URLs have their slashes
        // escaped as \/, and the null field is left out.
        assertTrue(load.data, load.data.contains(
            "var a = {\"body\":\"Body\",\"headline\":\"Headline\",\"call_to_action\":\"Install\",\"images\":[\"https:\\/\\/img.test\\/1.png\"]}"
        ))
        assertTrue(load.data.contains(PrefixNames.dynamicName))

        // A one-off carrying another debug id is ignored, so the scan stays pending.
        post(webView, PrefixNames.oneOffLabel, oneOff(false, Lorvemex.debugIdInApp + 1))
        assertEquals(0, results.size)
        // oneOff(false) completes the scan with false. The following true message finds nothing
        // pending, so one result remains.
        post(webView, PrefixNames.oneOffLabel, oneOff(false))
        post(webView, PrefixNames.oneOffLabel, oneOff(true))
        assertEquals(false, (results.single() as Result.Success).value)
        // Completion removes the cache entry and destroys the scanning WebView.
        assertEquals(0, pendingScans(lorvemex).size)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun customFormatMetaStyleAndTextTargetsAreEncodedAndLoadedForScanning() {
        val lorvemex = started()
        // The scan is completed before returning, so the next target's pendingScans().single()
        // sees only its own WebView.
        fun loaded(target: ScanTarget): String {
            scan(lorvemex, target)
            val webView = pendingScans(lorvemex).single()
            post(webView, PrefixNames.oneOffLabel, oneOff(true))
            return shadowOf(webView).lastLoadDataWithBaseURL.data
        }
        // Text assets and image assets are given separately. The expected JSON shows the image URL
        // replacing the "Shop" text under the shared "headline" key, while "cta" keeps its text.
        val custom = GmaCustomAd(
            mapOf("headline" to "Shop", "cta" to "Go"), mapOf("headline" to GmaNativeAd.Image(Uri.parse("https://img.test/h.png")))
        )
        val customHtml = loaded(ScanTarget.NativeAdTarget(NativeAd.GMACustom(custom)))
        assertTrue(customHtml, customHtml.contains("var a = {\"headline\":\"https:\\/\\/img.test\\/h.png\",\"cta\":\"Go\"}"))

        // MetaStyleAd is read through its getters. A null call to action stays null in the JSON,
        // and the cover image comes before the icon.
        val meta = MetaStyleAd("Maker", "Headline", null, "Body", MetaImage("https://img.test/cover.png"), MetaImage("https://img.test/icon.png"))
        val metaHtml = loaded(ScanTarget.NativeAdTarget(NativeAd.Meta(meta)))
        assertTrue(metaHtml, metaHtml.contains(
            "var a = {\"advertiser\":\"Maker\",\"header\":\"Headline\",\"images\":[\"https:\\/\\/img.test\\/cover.png\",\"https:\\/\\/img.test\\/icon.png\"],\"ctaText\":null,\"body\":\"Body\"}"
        ))

        // A text target gets a script inserted right after <head>; the rest of the HTML is loaded
        // unchanged.
        val textHtml = loaded(ScanTarget.TextTarget("<html><head><title>t</title></head><body>the ad</body></html>"))
        assertTrue(textHtml.startsWith("<html><head><script") && textHtml.endsWith("<title>t</title></head><body>the ad</body></html>"))
    }

    @Test
    fun unreadableNativeAdsFailTheScanWithoutLoadingAnything() {
        val lorvemex = started()
        // A String is not a GMA native ad, so the failure names the "gma" source, with
        // RuntimeInstanceAssertIsKindOfClass as its cause.
        val wrongClass = error(scan(lorvemex, ScanTarget.NativeAdTarget(NativeAd.GMA("not an ad"))).single())
        assertEquals("gma", (wrongClass as Error.NativeAdFormNativeAdData).sourceKey)
        assertTrue(wrongClass.cause is Error.RuntimeInstanceAssertIsKindOfClass)

        // A throwing getter ends up as Unexpected, inside
        // NativeAdFormNativeAdDataItemOfUnexpectedType2, inside NativeAdFormNativeAdData.
        val failing = object : GmaNativeAd("Headline", "Body", null, null, null) {
            override fun getHeadline(): String = throw IllegalStateException("no headline")
        }
        val getter = error(scan(lorvemex, ScanTarget.NativeAdTarget(NativeAd.GMA(failing))).single()) as Error.NativeAdFormNativeAdData
        val item = getter.cause as Error.NativeAdFormNativeAdDataItemOfUnexpectedType2
        assertEquals("no headline", (item.cause as Error.Unexpected).cause.message)
        // Neither failed scan left a pending WebView.
        assertEquals(0, pendingScans(lorvemex).size)
    }

    @Test
    fun webViewTargetsAreProxiedAndMarkedOnesCarryTheirPlacementIdToDetections() {
        val events = mutableListOf<Pair<WebView, DetectionObserving.Event>>()
        // WithSlotMatching collects each detection as a pair of WebView and event.
        val lorvemex = started {
            (Settings.with(it, null, null, null, DetectionObserving.Mode.WithSlotMatching { event -> events.add(event) }, null) as Result.Success).value
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plain = WebView(activity)
        val marked = WebView(activity)
        // View and marked targets complete at once with the WebView itself as the value.
        assertSame(plain, (scan(lorvemex, ScanTarget.ViewTarget(plain)).single() as Result.Success).value)
        assertSame(marked, (scan(lorvemex, ScanTarget.MarkedTarget(SlotMatching.Marked(marked, "slot-7"))).single() as Result.Success).value)
        // The bridges are added once the views are attached to a window, and idling runs that
        // work.
        activity.setContentView(android.widget.LinearLayout(activity).apply { addView(plain); addView(marked) })
        looper.idle()
        val detection = "{\"blockingType\": 1, \"blockingId\": \"b-1\", \"isBlocked\": true, \"impressionData\": {\"provider\": \"p\"}," +
            " \"debug_id_inapp\": ${Lorvemex.debugIdInApp}, \"debug_id_inwebview\": 3}"
        post(plain, PrefixNames.detectionLabel, detection)
        post(marked, PrefixNames.detectionLabel, detection)
        // The unmarked view's detection carries an empty placementId, while the marked one carries
        // its "slot-7".
        assertEquals(listOf(plain to "", marked to "slot-7"), events.map { it.first to it.second.placementId })
    }
}
