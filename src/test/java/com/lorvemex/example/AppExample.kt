/*
 * Runs the SDK end to end under Robolectric: startup, config from a local HTTP server, init, a
 * hooked WebView load, a detection, an ad report, a native-ad scan, and the floating banner moving
 * from inline to a corner. Results come back through callbacks that run on the main looper, so
 * each step idles the shadow looper, and await keeps idling until a callback has stored its
 * result. The steps depend on their order: the server, the property and the config file exist
 * before init, and later steps use the Lorvemex instance that init returns.
 */
package com.lorvemex.example

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.startup.AppInitializer
import com.google.android.gms.ads.nativead.NativeAd as GmaNativeAd
import com.lorvemex.android.sdk.Callback
import com.lorvemex.android.sdk.DetectionObserving
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.LorvemexInitializer
import com.lorvemex.android.sdk.NativeAd
import com.lorvemex.android.sdk.ReportAdSupport
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.ScanTarget
import com.lorvemex.android.sdk.ScanningParams.NameConstants.PrefixNames
import com.lorvemex.android.sdk.Settings
import com.lorvemex.android.sdk.WeakKeyCache
import com.lorvemex.android.sdk.WebView_Hooks
import com.lorvemex.android.sdk.WebView_Interface
import com.lorvemex.stubs.StubServer
import com.melrelix.playwiresdk.ads.PWAdViewPresenter
import com.melrelix.playwiresdk.ads.adplayerview.PWAdPlayerView
import com.melrelix.playwiresdk.ads.floatingbanner.PWFloatingBanner
import com.melrelix.playwiresdk.ads.floatingbanner.PWFloatingView
import com.melrelix.playwiresdk.ads.view.banner.PMBannerAd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * An app's part, run under Robolectric: `mvn -B -ntp test -Dtest=AppExample`. JavaScript does not run
 * here, so where the page would answer, the example calls what the page would call.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    /** The app's ad WebView: the hook injects the scanning script into what it loads. */
    class AdWebView(context: Context) : WebView_Hooks(context)

    /**
     * A getter, so each use fetches the main looper's shadow again; queued main-thread work runs
     * only when idle() drains it.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Drains the main looper, then returns the value as soon as it is non-null, else sleeps 10 ms
     * and tries again; there is no timeout, so a callback that never fires hangs the test.
     */
    private fun <T : Any> await(value: () -> T?): T {
        while (true) {
            looper.idle()
            value()?.let { return it }
            // The sleep gives work off the main thread time to post its result back before the
            // next drain.
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        // 1. androidx.startup starts the library with the application context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // initializeComponent runs LorvemexInitializer with the application context and returns
        // what it created, which is printed.
        println("start: " + AppInitializer.getInstance(activity.application).initializeComponent(LorvemexInitializer::class.java))

        // 2. The stand-in config server, with this property's config.
        val propertyId = "example-property-id-0000001"
        // The temporary directory is the server's root, so a file at root/<path> is served at
        // <url>/<path>.
        val root = Files.createTempDirectory("lorvemex-example").toFile()
        val server = StubServer(root)
        // Set before Lorvemex.init, so the URL is already in place when the SDK looks it up.
        System.setProperty("lorvemex.cdnUrl", server.url)
        // Written to <propertyId>/config.json under the root; the metrics and scanning-script
        // entries both point back at the same local server, and mkdirs must run before writeText
        // can create the file.
        File(root, "$propertyId/config.json").apply { parentFile!!.mkdirs() }.writeText(
            "{\"common\": {\"global.servers.metrics\": \"${server.url}\", \"inApp.servers.scanning.script\": \"${server.url}\"}}"
        )

        // 3. Settings with a detection callback, then init.
        val mode = DetectionObserving.Mode.WithoutSlotMatching(Callback { (webView, event) ->
            println("detection in ${webView.javaClass.simpleName}: blockingId=${event.detectionReport?.blockingId}" +
                " blocked=${event.detectionReport?.isBlocked} provider=${event.detectionReport?.impressionData?.provider}")
        })
        // Only the property id and the detection mode are given; the cast at init assumes
        // Settings.with returned Success and throws otherwise.
        val settings = Settings.with(propertyId, null, null, null, mode, null)
        println("settings: " + settings.javaClass.simpleName)
        // Stays null until init's callback fires, which await waits for.
        var initResult: Result<Any, com.lorvemex.android.sdk.Error>? = null
        Lorvemex.init((settings as Result.Success).value) { initResult = it }
        // The init Result is cast to Success and its value to Lorvemex; a Failure here ends the
        // test with a ClassCastException.
        val lorvemex = (await { initResult } as Result.Success).value as Lorvemex
        println("init: Success($lorvemex)")

        // 4. An ad's HTML loaded into the app's hooked WebView.
        val webView = AdWebView(activity).apply { this.settings.javaScriptEnabled = true }
        activity.setContentView(FrameLayout(activity).apply { addView(webView) })
        // The load goes through WebView_Hooks, and the shadow records the data that reached
        // WebView, so finding "<script" in it shows the injection.
        webView.loadDataWithBaseURL("https://ads.example/", "<html><head></head><body>ad</body></html>", "text/html", "UTF-8", null)
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL.data
        println("hooked load: ${loaded.length} characters, scanning script injected: ${loaded.contains("<script")}")

        // 5. One detection message, posted through the bridge as the page's script would.
        val bridge = shadowOf(webView).getJavascriptInterface(PrefixNames.dynamicName) as WebView_Interface
        // The label prefix comes first, then the JSON; debug_id_inapp carries the same
        // Lorvemex.debugIdInApp the library holds.
        bridge.postMessage(PrefixNames.detectionLabel + "{\"blockingType\": 1, \"blockingId\": \"rule-7\", \"isBlocked\": true," +
            " \"impressionData\": {\"provider\": \"example\"}, \"debug_id_inapp\": ${Lorvemex.debugIdInApp}, \"debug_id_inwebview\": 1}")
        // Idling runs the detection callback, which prints blockingId=rule-7 blocked=true
        // provider=example.
        looper.idle()

        // 6. Report that ad; the page answers true.
        var reported: Result<Any, com.lorvemex.android.sdk.Error>? = null
        lorvemex.reportAd(webView, ReportAdSupport.ReportAdData("reporter@example.com", "6.2.0", true, null, null, null, null, null, null, "Covers the page", true)) {
            reported = it
        }
        // Idling first makes sure reportAd has already called evaluateJavascript, so the shadow's
        // last callback is that call's and not null or an older one.
        looper.idle()
        // Feeds the page's answer into that callback, as the WebView would after running the
        // script.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        println("report ad: " + describe(await { reported }))

        // 7. Scan a native ad; the scanning WebView's page answers with its one-off result.
        var scanned: Result<Any, com.lorvemex.android.sdk.Error>? = null
        val ad = GmaNativeAd("Headline", "Body", "Install", "Advertiser", listOf(GmaNativeAd.Image(Uri.parse("https://img.example/1.png"))))
        lorvemex.scan(ScanTarget.NativeAdTarget(NativeAd.GMA(ad))) { scanned = it }
        looper.idle()
        // Reflection reaches the private oneOffScans cache; single() throws unless exactly one
        // scan is pending, and the weak reference must still hold its WebView.
        val pending = Lorvemex::class.java.getDeclaredField("oneOffScans").apply { isAccessible = true }.get(lorvemex) as WeakKeyCache<*, *>
        val scanningWebView = pending.cache.keys.single().viewRef.get() as WebView
        (shadowOf(scanningWebView).getJavascriptInterface(PrefixNames.dynamicName) as WebView_Interface).postMessage(
            PrefixNames.oneOffLabel + "{\"isPassed\": true, \"debug_id_inapp\": ${Lorvemex.debugIdInApp}, \"debug_id_inwebview\": 2}"
        )
        // The one-off result, posted on the scanning WebView's own bridge, settles the scan
        // callback.
        println("native ad scan: " + describe(await { scanned }))

        // 8. The floating banner: inline, then cornered when the inline view goes away.
        val inline = FrameLayout(activity)
        val floatingView = PWFloatingView(activity)
        // Both views sit in one layout, so the ad view can move between them.
        activity.setContentView(FrameLayout(activity).apply { addView(inline); addView(floatingView) })
        val presenter = PWAdViewPresenter()
        val floatingBanner = PWFloatingBanner(presenter, floatingView)
        val player = PWAdPlayerView(activity)
        floatingBanner.inlineView = inline
        // The banner is set after the inline view, so its ad view goes straight into the inline
        // view.
        presenter.banner = PMBannerAd(player)
        println("banner: ad view in the inline view: ${player.parent === inline}")
        // With the inline view gone, the ad view moves into the floating view at the preferred
        // corner.
        floatingBanner.inlineView = null
        println("banner: ad view in the floating view at ${floatingBanner.preferredCorner}: ${player.parent === floatingView}")
        // Cleanup runs before the server stops, so nothing is left in the floating view.
        floatingBanner.cleanup()
        server.close()
    }

    /**
     * Prints the success value, or only the error's label.
     */
    private fun describe(result: Result<Any, com.lorvemex.android.sdk.Error>) = when (result) {
        is Result.Success -> "Success(${result.value})"
        is Result.Failure -> "Failure(${result.error.label})"
    }
}
