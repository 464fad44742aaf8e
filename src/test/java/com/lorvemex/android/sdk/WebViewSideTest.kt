/*
 * Each test builds an instance through initInstance with parser, postMessage and hook errors
 * reportable, so failures show up as werror labels counted from a mark. Bridges are read from the
 * WebView's shadow under PrefixNames.dynamicName. A scanning WebView is taken from the instance's
 * private oneOffScans by reflection after a text scan. Messages carry Lorvemex.debugIdInApp unless
 * a test means them to look foreign, and nothing is handled until the main looper idles.
 */
package com.lorvemex.android.sdk

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorvemex.android.sdk.ScanningParams.NameConstants.PrefixNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.withLock

/**
 * The WebView side: proxying, the loadDataWithBaseURL hook, bridge messages, detections and renderer loss.
 * The page's side is played by calling the bridge's postMessage with bodies built from the real labels.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewSideTest {
    /**
     * An app's ad WebView. Named, since the hook passes an anonymous (canonical-name-less) class through as the SDK's own.
     */
    class AdWebView(context: Context) : WebView_Hooks(context)

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The mode goes in as the fifth Settings argument, and entries are appended to the common
     * section after the error tags.
     */
    private fun instance(mode: DetectionObserving.Mode? = null, vararg entries: String): Lorvemex = initInstance(
        CdnStandIn.common("\"inApp.errors.tagsToReport\": [\"parser\", \"postMessage\", \"hook\"]", *entries)
    ) { (Settings.with(it, null, null, null, mode, null) as Result.Success).value }

    /**
     * Null when no interface has been added under dynamicName.
     */
    private fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface(PrefixNames.dynamicName) as WebView_Interface?

    private fun attach(webView: WebView) = Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(webView)

    /**
     * Closes the JSON object, so every message body built below ends with these two ids.
     */
    private fun ids(id: Int) = "\"debug_id_inapp\": $id, \"debug_id_inwebview\": 5}"

    /**
     * A werror raised in the page. Its own label, "InWebViewProbe", is what the server is expected
     * to receive.
     */
    private fun werror(lorvemex: Lorvemex, id: Int = Lorvemex.debugIdInApp) = PrefixNames.werrorLabel +
        "{\"label\": \"InWebViewProbe\", \"src\": \"InWebView\", \"message\": {\"n\": 1}," +
        " \"property_id\": \"${lorvemex.config.settings.core.value}\", \"uh\": \"u\", " + ids(id)

    private fun oneOff(id: Int = Lorvemex.debugIdInApp) = PrefixNames.oneOffLabel + "{\"isPassed\": true, " + ids(id)

    private fun detection(id: Int = Lorvemex.debugIdInApp) = PrefixNames.detectionLabel + "{\"blockingType\": 2, \"blockingId\": \"b-1\"," +
        " \"isBlocked\": true, \"impressionData\": {\"provider\": \"prov\"}, " + ids(id)

    /**
     * Starts a text scan as an app does and returns the SDK's scanning WebView, whose one-off scan is pending.
     */
    private fun startScan(lorvemex: Lorvemex, results: MutableList<Result<Any, Error>>): WebView {
        // Runs the initializer directly so the library has the application context before it
        // creates a scanning WebView.
        LorvemexInitializer().create(app)
        lorvemex.scan(ScanTarget.TextTarget("<p>ad</p>")) { results += it }
        idle()
        // single() also asserts that exactly one scan is pending.
        val pending = Lorvemex::class.java.getDeclaredField("oneOffScans").apply { isAccessible = true }.get(lorvemex)
        return (pending as WeakKeyCache<*, *>).cache.keys.single().viewRef.get() as WebView
    }

    @Test
    fun tryProxyAddsTheBridgeOnceWhenTheWebViewIsAttached() {
        val lorvemex = instance()
        val webView = WebView(app)
        // The WebView is not attached yet, so no bridge exists until attach.
        lorvemex.tryProxy(webView, false, null)
        assertNull(bridge(webView))
        attach(webView)
        val bridge = bridge(webView)!!
        // The bridge holds the instance and the WebView through its refs.
        assertSame(lorvemex, bridge.registrationRef.get())
        assertSame(webView, bridge.webViewRef.get())
        // Proxying an already proxied WebView keeps the same bridge.
        lorvemex.tryProxy(webView, true, null)
        assertSame(bridge, bridge(webView))
    }

    @Test
    fun hookedLoadInjectsTheScanningScriptAndLoadsOnce() {
        val lorvemex = instance()
        val webView = AdWebView(app)
        var loads = 0
        // Counting page finishes shows that the hooked load reaches the page only once.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) { loads++ }
        }
        // Makes the shadow run the client's page callbacks on each load.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadDataWithBaseURL("https://ads.example/", "<html><head></head><body>ad</body></html>", "text/html", "UTF-8", null)
        idle()
        assertEquals(1, loads)
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://ads.example/", load.baseUrl)
        // The external script tag, built from sdkConfig.buildWrapUrl with a default ScriptRequest.
        val wrap = "<script type=\"text/javascript\" src=\"${lorvemex.config.sdkConfig.buildWrapUrl(ScriptRequest())}\"></script>"
        // The inline script comes right after <head>, and the external tag sits just before
        // </head>.
        assertTrue(load.data.startsWith("<html><head><script type=\"text/javascript\">"))
        assertTrue(load.data.endsWith(wrap + "</head><body>ad</body></html>"))
        // Two parts after the split mean the external tag appears exactly once.
        assertEquals(2, load.data.split(wrap).size)
        // The inline script carries the interface script, the bridge script and the config
        // assignment.
        for (part in listOf(lorvemex.scanningParams.config.interfaceScript, BridgeScripts.bridgeScript.source, "window[\"${PrefixNames.dynamicName}\" + \"Config\"] = [")) {
            assertTrue(part, part in load.data)
        }
        // Attaching adds the bridge, as in the proxy test above.
        attach(webView)
        assertNotNull(bridge(webView))
    }

    @Test
    fun hookWithoutACompleteInstanceOrOnTheSdksOwnViewLoadsTheOriginal() {
        val lorvemex = instance()
        val html = "<html><head></head><body>ad</body></html>"
        // An anonymous subclass has no canonical name, so the hook treats it as the SDK's own view
        // and loads the HTML unchanged.
        val own = object : WebView_Hooks(app) {}
        own.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        assertEquals(html, shadowOf(own).lastLoadDataWithBaseURL.data)

        val mark = CdnStandIn.server.posts.size
        // With only a pending registration, the hook loads the original HTML and reports
        // HookUsingIncompleteInstance.
        Lorvemex.registrationLock.withLock {
            Lorvemex.registration = null
            Lorvemex.pendingRegistration = lorvemex
        }
        val pending = AdWebView(app)
        pending.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        assertEquals(html, shadowOf(pending).lastLoadDataWithBaseURL.data)
        assertEquals(listOf("HookUsingIncompleteInstance"), CdnStandIn.werrorLabels(mark))

        // With neither registration, nothing is loaded and the error is only logged under the
        // "LorvemexSDK" tag.
        Lorvemex.registrationLock.withLock { Lorvemex.pendingRegistration = null }
        val missing = AdWebView(app)
        missing.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        assertNull(shadowOf(missing).lastLoadDataWithBaseURL)
        assertTrue(ShadowLog.getLogsForTag("LorvemexSDK").any { it.msg == "Error: <${Error.HookLMissingInstance.localizedMessage}>" })
    }

    @Test
    fun bridgeMessagesAreHandledByLabelOnTheMainThread() {
        val detections = mutableListOf<Pair<WebView, DetectionObserving.Event>>()
        val lorvemex = instance(DetectionObserving.Mode.WithoutSlotMatching { detections += it })
        val scans = mutableListOf<Result<Any, Error>>()
        val webView = startScan(lorvemex, scans)
        val mark = CdnStandIn.server.posts.size
        // The five messages are a werror, a one-off, a detection, a debug log line and unlabelled
        // text.
        for (body in listOf(werror(lorvemex), oneOff(), detection(), DebugLogPrefix.prefix + "log line", "hello")) {
            bridge(webView)!!.postMessage(body)
        }
        // Nothing is handled before idling, since handling is posted to the main thread.
        assertEquals(emptyList<String>(), CdnStandIn.werrorLabels(mark))
        assertEquals(0, scans.size + detections.size)
        idle()
        // The werror is forwarded under its own label, the debug line sends nothing, and
        // unlabelled text yields PostMessageUnknownMessage.
        assertEquals(listOf("InWebViewProbe", "PostMessageUnknownMessage"), CdnStandIn.werrorLabels(mark))
        assertEquals(true, (scans.single() as Result.Success).value)
        assertSame(webView, detections.single().first)
    }

    @Test
    fun malformedForeignOrUnknownBridgeMessagesAreNotActedOn() {
        val detections = mutableListOf<Pair<WebView, DetectionObserving.Event>>()
        val lorvemex = instance(DetectionObserving.Mode.WithoutSlotMatching { detections += it })
        val scans = mutableListOf<Result<Any, Error>>()
        val webView = startScan(lorvemex, scans)
        val mark = CdnStandIn.server.posts.size
        // Each label is followed by truncated JSON.
        val malformed = listOf(PrefixNames.werrorLabel, PrefixNames.oneOffLabel, PrefixNames.detectionLabel).map { "$it{\"isPassed\": " }
        // These are well-formed but carry another instance's debug id, so they are dropped without
        // any werror.
        val foreign = listOf(werror(lorvemex, Lorvemex.debugIdInApp + 1), oneOff(Lorvemex.debugIdInApp + 1), detection(Lorvemex.debugIdInApp + 1))
        for (body in malformed + foreign + "unknown:{}") {
            bridge(webView)!!.postMessage(body)
        }
        idle()
        // There is one parser error per malformed body and one unknown-message error. The foreign
        // messages add none.
        assertEquals(List(3) { "ParserDecodingJSONData" } + "PostMessageUnknownMessage", CdnStandIn.werrorLabels(mark))
        assertEquals(0, scans.size + detections.size)
    }

    @Test
    fun detectionsReachTheCallbackWithTheSlotMarkUnlessDisabled() {
        val detections = mutableListOf<Pair<WebView, DetectionObserving.Event>>()
        // A callback sampling rate of 1.0 sends an InAppDetectionCallback report for every
        // detection.
        val sampling = "\"inApp.detectionObserving.sampling.callback.rate\": 1.0"
        val lorvemex = instance(DetectionObserving.Mode.WithSlotMatching { detections += it }, sampling)
        val marked = WebView(app).also { attach(it) }
        val unmarked = WebView(app).also { attach(it) }
        // Scanning proxies each view, and the marked target also records its placement id.
        lorvemex.scan(ScanTarget.MarkedTarget(SlotMatching.Marked(marked, "slot-7"))) {}
        lorvemex.scan(ScanTarget.ViewTarget(unmarked)) {}
        val mark = CdnStandIn.server.posts.size
        bridge(marked)!!.postMessage(detection())
        bridge(unmarked)!!.postMessage(detection())
        assertEquals(0, detections.size)
        idle()
        // Detections are delivered in posting order, each with its own WebView and placement id.
        assertEquals(listOf(marked to "slot-7", unmarked to ""), detections.map { it.first to it.second.placementId })
        val report = detections[0].second.detectionReport!!
        // Fields from detection(): blockingType 2, "b-1", blocked, provider "prov". adType is
        // absent from the message, so it is null.
        assertEquals(listOf(2, "b-1", true, "prov", null), listOf(report.blockingType, report.blockingId, report.isBlocked, report.impressionData.provider, report.impressionData.adType))
        assertEquals(List(2) { "InAppDetectionCallback" }, CdnStandIn.werrorLabels(mark))

        // Disabled mode sends neither a callback nor a report, even at a sampling rate of 1.0.
        val disabled = instance(DetectionObserving.Mode.Disabled, sampling)
        val webView = WebView(app).also { attach(it) }
        disabled.tryProxy(webView, true, null)
        val mark2 = CdnStandIn.server.posts.size
        bridge(webView)!!.postMessage(detection())
        idle()
        assertEquals(emptyList<String>(), CdnStandIn.werrorLabels(mark2))
    }

    @Test
    fun lostRendererDropsTheScanningWebViewsWorkAndIsHandled() {
        val lorvemex = instance()
        val scans = mutableListOf<Result<Any, Error>>()
        val webView = startScan(lorvemex, scans)
        val bridge = bridge(webView)!!
        // A crash detail whose renderer priority at exit is 0.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The scanning client returns true to mark the loss as handled and removes the bridge.
        assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, gone))
        assertNull(bridge(webView))
        // A message through the old bridge completes nothing, because the pending scan was
        // dropped.
        bridge.postMessage(oneOff())
        idle()
        assertEquals(0, scans.size)
        lorvemex.tryProxy(webView, true, null)
        // Proxying again adds a new bridge rather than the removed one.
        assertNotSame(bridge, bridge(webView))
    }
}
