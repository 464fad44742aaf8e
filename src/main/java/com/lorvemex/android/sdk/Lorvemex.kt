/*
 * Holds one initialised SDK instance and routes all of its work. init runs on a single background
 * executor. It loads the remote site config, resolves it into an SdkState, builds the instance,
 * runs setUp, and hands the outcome to InitResultHandler, which reports to the app and starts the
 * timed config refresh. The public entry points, reportAd and scan, build the scanning script from
 * the current config and then continue on Guard.mainHandler. JSON messages from the page come back
 * through submitWerror, finishOneOffScan and reportDetection, and they are dropped when their
 * debugIdInApp differs from this process's. Per-WebView state lives in three caches, each behind
 * its own lock, and onRenderProcessGone clears all of it.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import com.lorvemex.android.sdk.ScanningParams.NameConstants.PrefixNames
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random

/**
 * An initialised SDK instance. Lorvemex.init builds it from the remote config; its completion
 * receives it as the Success value.
 */
@LorvemexAPI
class Lorvemex internal constructor(
    internal var config: SdkState
) {
    /**
     * Guards config and observers. Every read of config below copies the reference while holding
     * this lock, so main-thread readers always see one whole SdkState, even while the executor
     * thread replaces config in updateConfig.
     */
    internal val lock = ReentrantLock()

    /**
     * WebViews with a report ad in flight; guarded by lock.
     */
    internal val observers: MutableSet<WebView> = HashSet()

    /**
     * The hook stash and the scanning script templates, both made by setUp.
     */
    internal var hookStash: Runtime.Handle? = null
    /**
     * lateinit and set only when setUp succeeds. scriptUrl reads it, so building any scanning
     * script before a successful setUp throws.
     */
    internal lateinit var scanningParams: ScanningParams

    /**
     * Holds the bridge for each WebView. An entry means addJavascriptInterface has already run for
     * that view, which is how tryProxy adds the bridge only once; onRenderProcessGone removes the
     * entry.
     */
    private val proxied = WeakKeyCache<WebView, WebView_Interface>()
    /**
     * Holds the placement id that scan records for a MarkedTarget. reportDetection reads it only
     * in WithSlotMatching mode and uses an empty string when none is stored.
     */
    private val marks = WeakKeyCache<WebView, String>()
    /**
     * Holds the pending completion of a scan run in the SDK's own WebView. finishScan removes the
     * entry and invokes it, so a second result for the same view finds nothing and is ignored.
     */
    private val oneOffScans = WeakKeyCache<WebView, (Result<Any, Error>) -> Unit>()

    @LorvemexAPI
    companion object {
        internal val registrationLock = ReentrantLock()
        internal var registration: Lorvemex? = null
        // Set to the new instance while InitResultHandler works on it, and cleared at the start of
        // the handler's callback whichever way init ends; guarded by registrationLock.
        internal var pendingRegistration: Lorvemex? = null

        /**
         * In-app debug id sent to the page and echoed back in its messages. Non-negative, since the
         * page returns it as an unsigned number.
         */
        internal val debugIdInApp: Int = Random.nextInt(0, Int.MAX_VALUE)
        // Each of these values is drawn once per process and lies in [0, 1). buildSdkConfig passes
        // the same values on every rebuild, so a config refresh never redraws the enable, sampling
        // or observing decisions.
        internal val enableRandom: Double = Random.nextDouble()
        internal val initSamplingRandom: Double = Random.nextDouble()
        internal val detectionObservingRandom: Double = Random.nextDouble()
        internal val configRandom: Double = Random.nextDouble()

        /**
         * Downloads, decoding and reports run here, never on the main thread.
         */
        internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Downloads the remote config of settings' property id and builds an instance from it. The
         * completion runs on the main thread with Success(the instance) or the Failure.
         */
        @JvmStatic
        @LorvemexAPI
        fun init(settings: Settings, completion: Completion<Result<Any, Error>>?) {
            // Wraps the nullable completion; both outcomes below report to it.
            val dispatcher = ResultDispatcher(completion)
            executor.execute {
                // No mutex is needed here, because handling only turns anything thrown by the
                // download or the build into a Failure. The site config is loaded first, and if
                // that fails, resolving is skipped entirely.
                val built = handling(mutex = null) {
                    when (val loaded = SiteConfigLoader.load(settings.core)) {
                        is Result.Success -> when (val result = buildSdkConfig(settings, loaded.value)) {
                            is Result.Success -> Result.Success(SdkState(settings, loaded.value, result.value))
                            is Result.Failure -> result
                        }
                        is Result.Failure -> loaded
                    }
                }
                when (built) {
                    is Result.Failure -> dispatcher(Result.Failure(built.error), null)
                    is Result.Success -> {
                        // The instance is created before setUp runs, so InitResultHandler receives
                        // the very object that the app later gets inside Success.
                        val lorvemex = Lorvemex(built.value)
                        registrationLock.withLock { pendingRegistration = lorvemex }
                        // setUp runs synchronously on the executor, and its result is the
                        // handler's input. On success the refresh timer is scheduled before the
                        // app's completion is dispatched; on failure no timer is scheduled and the
                        // app only gets the error.
                        InitResultHandler(built.value.sdkConfig, { result ->
                            registrationLock.withLock { pendingRegistration = null }
                            when (result) {
                                is Result.Success -> {
                                    lorvemex.scheduleUpdate()
                                    dispatcher(Result.Success(lorvemex), result.value.second)
                                }
                                is Result.Failure -> dispatcher(Result.Failure(result.error.first), result.error.second)
                            }
                        }, Environment.shared, lorvemex)(lorvemex.setUp())
                    }
                }
            }
        }

        // Resolves the site config with configRandom and Environment.shared, then builds the
        // SdkConfig from the settings and the process-wide draws. A resolver failure is returned
        // unchanged, and nothing here touches the instance state.
        internal fun buildSdkConfig(settings: Settings, siteConfig: SiteConfigLoader.SiteConfig): Result<SdkConfig, Error> =
            when (val resolved = siteConfig.resolver.resolve(configRandom, Environment.shared)) {
                is Result.Success -> Result.Success(
                    SdkConfig.Factory.create(
                        settings, resolved.value, debugIdInApp, enableRandom, initSamplingRandom, initSamplingRandom, detectionObservingRandom
                    )
                )
                is Result.Failure -> Result.Failure(resolved.error)
            }

        // When a mutex is given, the block runs while holding it. Any Throwable from the block,
        // including an SDK Error it throws, becomes Error.Unexpected. Logging sits in its own try
        // so that a failing Log call still returns the Failure.
        internal fun <T> handling(mutex: ReentrantLock?, block: () -> Result<T, Error>): Result<T, Error> =
            try {
                if (mutex != null) mutex.withLock(block) else block()
            } catch (t: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(t)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }

        // A null localizedMessage is logged as "No description", and any exception thrown by Log
        // is swallowed.
        internal fun logError(error: Error) {
            try {
                Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
            } catch (ignored: Throwable) {
            }
        }

        /**
         * POSTs the werror as JSON to config.errorUrl on the executor; failures are dropped.
         */
        internal fun reportWerror(werror: Werror, config: SdkConfig) {
            // Runs on the single-thread executor, so reports are sent one at a time in the order
            // they were submitted.
            executor.execute {
                try {
                    // These key names form the body the error URL receives. debug_id_inwebview is
                    // written only when the werror has one, and since JSON numbers here are
                    // doubles, both ids are sent as doubles.
                    val body = Parser.converter.encodeJsonValue(werror) {
                        JsonValue.JsonObject(buildMap {
                            put("label", JsonValue.JsonString(it.label))
                            put("src", JsonValue.JsonString(it.src))
                            put("message", it.message)
                            put("property_id", JsonValue.JsonString(it.propertyId.value))
                            put("uh", JsonValue.JsonString(it.prefixedTPId))
                            put("debug_id_inapp", JsonValue.JsonNumber(it.debugIdInApp.toDouble()))
                            it.debugIdInWebView?.let { count -> put("debug_id_inwebview", JsonValue.JsonNumber(count.toDouble())) }
                        })
                    }
                    // If encoding fails, nothing is sent.
                    if (body is Result.Success) {
                        val connection = config.errorUrl.openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(body.value) }
                        // Reading responseCode makes HttpURLConnection finish the request and wait
                        // for the reply; neither the status nor the body is used.
                        connection.responseCode
                        connection.disconnect()
                    }
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /**
     * Makes the hook stash and the scanning script templates. A template draw fails when one of its
     * random tokens is not Base64, so failed draws are repeated.
     */
    internal fun setUp(): Result<Unit, Error> {
        var params = ScanningParams.ConfigFactory.createFromTemplates()
        // Allows up to 100 draws in total, the first plus 99 retries, and the iterations after a
        // success do nothing. For example, if the first three draws fail, the fourth succeeds on
        // iteration 3 and the remaining 96 iterations are idle.
        repeat(99) {
            if (params is Result.Failure) params = ScanningParams.ConfigFactory.createFromTemplates()
        }
        return when (val drawn = params) {
            is Result.Success -> {
                // Both fields are set only on success. On failure the last failed draw is returned
                // and neither field is touched.
                scanningParams = drawn.value
                hookStash = Runtime.Handle()
                Result.Success(Unit)
            }
            is Result.Failure -> drawn
        }
    }

    /**
     * Schedules the next download of the config after its time to live; Unweighted means none.
     */
    private fun scheduleUpdate() {
        // Reads the time to live under lock. The weight is multiplied by 1000 to get postDelayed's
        // milliseconds, so a weight of 1.5 fires after 1500 ms.
        val timeToLive = lock.withLock { config.sdkConfig.configTimeToLive } as? Weighting.Weighted ?: return
        // The delay runs on the main handler, but the download itself moves to the executor so
        // that no network work runs on the main thread.
        Guard.mainHandler.postDelayed({
            executor.execute {
                // Settings and site config are read when the timer fires, so a config replaced in
                // the meantime is the one handed to ConfigUpdateHandler.
                val current = lock.withLock { config }
                ConfigUpdateHandler(this, current.siteConfig)(SiteConfigLoader.load(current.settings.core))
            }
        }, (timeToLive.weight * 1000).toLong())
    }

    internal fun updateConfig(
        siteConfig: SiteConfigLoader.SiteConfig,
        previous: SiteConfigLoader.SiteConfig,
        initial: Boolean,
        timed: Boolean,
        completion: (Result<Unit, Error>) -> Unit
    ) {
        val current = lock.withLock { config }
        // On success the new site config replaces the old one and the settings are kept. On a
        // build failure the current state is stored back unchanged and the failure goes to the
        // completion.
        val update = when (val built = buildSdkConfig(current.settings, siteConfig)) {
            is Result.Success -> ResultWithState(Result.Success(Unit), SdkState(current.settings, siteConfig, built.value))
            is Result.Failure -> ResultWithState(built, current)
        }
        lock.withLock { config = update.state }
        // Only timed updates re-arm the timer, so an untimed update does not start a second chain
        // of refreshes.
        if (timed) {
            scheduleUpdate()
        }
        completion(update.result)
    }

    internal fun reportError(error: Error) {
        // Every error is logged. Only errors for which Werror.fromError builds a werror are also
        // posted to the error URL, using the same config snapshot.
        logError(error)
        val sdkConfig = lock.withLock { config.sdkConfig }
        Werror.fromError(error, sdkConfig, debugIdInApp)?.let { reportWerror(it, sdkConfig) }
    }

    /**
     * Adds the JavaScript bridge to the WebView once. A WebView that is not attached yet is proxied
     * when it gets attached.
     */
    internal fun tryProxy(webView: WebView, attached: Boolean, completion: ((Result<WebView, Error>) -> Unit)?) {
        // The bridge is added once per WebView; a repeat call changes nothing but still completes.
        if (proxied.lock.withLock { proxied.cache.containsKey(WeakKey(webView)) }) {
            // Already proxied.
        } else if (!attached && !webView.isAttachedToWindow) {
            // Neither the caller nor the view reports it as attached, so adding the bridge is
            // deferred to the attach listener. The completion below still receives Success before
            // the bridge exists.
            webView.addOnAttachStateChangeListener(
                WebViewAttachListener(webView, this, WeakReference(this), WeakReference(webView))
            )
        } else {
            val bridge = WebView_Interface(this, webView)
            proxied.lock.withLock { proxied.cache[WeakKey(webView)] = bridge }
            webView.addJavascriptInterface(bridge, PrefixNames.dynamicName)
        }
        // Every branch completes with Success(webView) posted to the main handler; tryProxy never
        // reports a failure.
        @Suppress("UNCHECKED_CAST")
        completion?.let { Guard.mainHandler.post(ResultCallbackRunnable(it as (Result<Any, Error>) -> Unit, Result.Success(webView))) }
    }

    /**
     * Builds the scanning script for the current config: the templates, the config for the page
     * and the bridge inline, then the wrap script of the property.
     */
    private fun scriptUrl(sdkConfig: SdkConfig): Result<ScriptUrl, Error> {
        // A snapshot of the config as JSON text, which the pieces below place into
        // window[dynamicName + "Config"]. It needs scanningParams, so setUp must have succeeded.
        val webViewConfig = sdkConfig.createWebViewConfig(scanningParams).config.value
        return ScriptUrl.ScriptUrlFactory().create(
            "<script type=\"text/javascript\">" + scanningParams.config.interfaceScript + scanningParams.config.postMessageScript,
            "</script><script type=\"text/javascript\" src=\"" + sdkConfig.buildWrapUrl(ScriptRequest()) + "\"></script>",
            "window[\"" + PrefixNames.dynamicName + "\" + \"Config\"] = [" + webViewConfig + ", ",
            ", ",
            "];",
            Random.nextBoolean()
        )
    }

    /**
     * Proxies the WebView and returns the ad HTML with the scanning script injected after its
     * head tag, or in front of it when it has none.
     */
    internal fun findPlacementId(webView: WebView, html: String, baseUrl: String?): Result<String, Error> {
        // Passing attached as false defers the bridge while the view is not yet in a window.
        tryProxy(webView, false, null)
        return when (val script = scriptUrl(lock.withLock { config.sdkConfig })) {
            is Result.Success -> {
                // The first head tag, matched case-insensitively, sets the insertion point just
                // past its closing '>'. For "<html><HEAD lang=x><body>" the match ends at index
                // 18, so the script goes in at index 19; with no head tag it goes in at index 0.
                val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)?.range?.last?.plus(1) ?: 0
                Result.Success(html.substring(0, head) + script.value.key.value + html.substring(head))
            }
            is Result.Failure -> script
        }
    }

    /**
     * Reports an ad shown in webView. The completion gets exactly one result: Success, the
     * script's error, or ReportAdTimedOut after 7 s.
     */
    @LorvemexAPI
    fun reportAd(webView: WebView, data: ReportAdSupport.ReportAdData, completion: Completion<Result<Any, Error>>?) {
        val handler = LorvemexResultHandler(this, completion)
        when (val script = scriptUrl(lock.withLock { config.sdkConfig })) {
            is Result.Failure -> handler(script)
            is Result.Success -> {
                // The view is registered as an observer under lock before the validation runnable
                // is posted, and AdResultHandler receives the same lock and view.
                lock.withLock { observers.add(webView) }
                Guard.mainHandler.post(
                    AdValidationRunnable(this, AdResultHandler(this, handler, lock, webView), data, webView, script.value)
                )
            }
        }
    }

    /**
     * Native ads and HTML text are scanned in the SDK's own WebView and complete with
     * Success(isPassed); WebViews are proxied and complete with Success(the WebView).
     */
    @LorvemexAPI
    fun scan(target: ScanTarget, completion: Completion<Result<Any, Error>>?) {
        val handler = LorvemexResultHandler(this, completion)
        when (target) {
            is ScanTarget.NativeAdTarget -> scanHtml(
                when (val data = NativeAd.parseAd(target.ad)) {
                    is Result.Success -> NativeAdData.Encoder.formWebViewContentString(data.value)
                    is Result.Failure -> data
                }, handler
            )
            is ScanTarget.TextTarget -> scanHtml(Result.Success(target.text), handler)
            is ScanTarget.ViewTarget -> tryProxy(target.webView, false, handler)
            is ScanTarget.MarkedTarget -> {
                // The placement id is stored before proxying, so a detection from this view can
                // already be matched to it.
                marks.lock.withLock { marks.cache[WeakKey(target.marked.webView)] = target.marked.placementId }
                tryProxy(target.marked.webView, false, handler)
            }
        }
    }

    private fun scanHtml(html: Result<String, Error>, handler: (Result<Any, Error>) -> Unit) {
        // A content failure, such as a native ad that cannot be parsed, completes the handler at
        // once on the calling thread without posting.
        val content = when (html) {
            is Result.Success -> html.value
            is Result.Failure -> return handler(html)
        }
        // The scanning WebView is created inside the posted block on the main handler. A missing
        // application context throws and ends in the catch below.
        Guard.mainHandler.post {
            try {
                val webView = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(
                    AppContextHolder.getContext() ?: throw IllegalStateException("No application context")
                )
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = LorvemexNativeScanningWebViewClient(WeakReference(this))
                val key = WebViewContext()
                // Nothing else holds the scanning WebView strongly: its pending scan keeps it until the
                // result is in, then destroys it.
                oneOffScans.lock.withLock {
                    oneOffScans.cache[WeakKey(webView)] = { result -> webView.destroy(); handler(result) }
                }
                // Passing attached as true makes tryProxy add the bridge right away, even though
                // this view is never put in a window. The same key goes to both the pair callback
                // and HtmlLoader.
                tryProxy(webView, true, WebViewPairCallback(this, { proxied ->
                    val loaded = when (proxied) {
                        is Result.Success -> findPlacementId(webView, content, null)
                        is Result.Failure -> proxied
                    }
                    // Only a loading failure finishes the scan here. A successful load leaves the
                    // pending completion waiting for the page's result in finishOneOffScan.
                    when (loaded) {
                        is Result.Success -> Guard.mainHandler.post(HtmlLoader(this, key, webView, { result ->
                            if (result is Result.Failure) finishScan(webView, result)
                        }, "about:blank", loaded.value))
                        is Result.Failure -> finishScan(webView, loaded)
                    }
                }, key))
            } catch (t: Throwable) {
                // Covers failures while creating or setting up the view; they go straight to the
                // handler rather than through finishScan.
                handler(Result.Failure(Error.Unexpected.fromThrowable(t)))
            }
        }
    }

    private fun finishScan(webView: WebView, result: Result<Any, Error>) {
        // The entry is removed under the lock and invoked outside it. This way the handler and
        // webView.destroy never run while the cache lock is held, and at most one result per view
        // is delivered.
        oneOffScans.lock.withLock { oneOffScans.cache.remove(WeakKey(webView)) }?.invoke(result)
    }

    /**
     * Drops the pending work and state of a WebView whose renderer is gone.
     */
    internal fun onRenderProcessGone(view: WebView, didCrash: Boolean?, priorityAtExit: Int?) {
        // The pending scan completion is removed without being invoked, along with the bridge,
        // mark and observer entries.
        oneOffScans.lock.withLock { oneOffScans.cache.remove(WeakKey(view)) }
        proxied.lock.withLock { proxied.cache.remove(WeakKey(view)) }
        marks.lock.withLock { marks.cache.remove(WeakKey(view)) }
        lock.withLock { observers.remove(view) }
        // With both the interface and its cache entry gone, a later tryProxy on this view adds the
        // bridge again.
        view.removeJavascriptInterface(PrefixNames.dynamicName)
    }

    /**
     * Reports a werror posted by the page; returns the decoding error, if any.
     */
    internal fun submitWerror(webView: WebView, message: String): Error? =
        when (val decoded = decode(message, WerrorInWebViewDecoder(ReportPayload.Companion))) {
            is Result.Failure -> decoded.error
            is Result.Success -> {
                val payload = decoded.value
                // A werror carrying another process's debugIdInApp is dropped, and null is still
                // returned because decoding succeeded.
                if (payload.debugIdInApp == debugIdInApp) {
                    // A missing message becomes JSON null. toUInt keeps the Int's bits, so -1
                    // becomes 4294967295.
                    reportWerror(
                        Werror(payload.label, payload.src, payload.message ?: JsonValue.JsonNull, payload.propertyId, payload.prefixedTPId, payload.debugIdInApp, payload.debugIdInWebView.toUInt()),
                        lock.withLock { config.sdkConfig }
                    )
                }
                null
            }
        }

    /**
     * Completes the pending one-off scan of webView with Success(isPassed).
     */
    internal fun finishOneOffScan(webView: WebView, message: String) {
        // A decode failure is reported as an SDK error instead of finishing the scan, and a result
        // with another debugIdInApp is ignored. In both cases the scan stays pending.
        when (val decoded = decode(message, OneOffScanResultDecoder(BlockingOptions.Companion))) {
            is Result.Failure -> reportError(decoded.error)
            is Result.Success -> if (decoded.value.debugIdInApp == debugIdInApp) {
                finishScan(webView, Result.Success(decoded.value.isPassed))
            }
        }
    }

    /**
     * Hands a detection to the app's callback, unless detection observing is disabled.
     */
    internal fun reportDetection(webView: WebView, message: String) {
        val sdkConfig = lock.withLock { config.sdkConfig }
        // The mode is read once, and Disabled returns before the message is even decoded.
        val callback = when (val mode = sdkConfig.detectionObservingMode) {
            is DetectionObserving.Mode.WithSlotMatching -> mode.callback
            is DetectionObserving.Mode.WithoutSlotMatching -> mode.callback
            is DetectionObserving.Mode.Disabled -> return
        }
        val report = when (val decoded = decode(message, ReportFromWebViewDecoder(null)::invoke)) {
            is Result.Failure -> return reportError(decoded.error)
            is Result.Success -> decoded.value
        }
        if (report.debugIdInApp != debugIdInApp) {
            return
        }
        val record = DetectionObserving.Internal.Record(
            report.blockingType, report.blockingId, report.isBlocked,
            DetectionObserving.Internal.Detail(report.impressionData.provider, null)
        )
        // Only WithSlotMatching looks up the mark set by scan. Otherwise, or when no mark was
        // stored, the placement id is empty.
        val placementId = if (sdkConfig.detectionObservingMode is DetectionObserving.Mode.WithSlotMatching) {
            marks.lock.withLock { marks.cache[WeakKey(webView)] } ?: ""
        } else ""
        // Runs the task with the placement id. On success it posts the app callback on the main
        // handler with the pair (webView, value); on failure the error goes to reportError.
        DetectionEventTask(this, { result ->
            @Suppress("UNCHECKED_CAST")
            when (result) {
                is Result.Success -> Guard.mainHandler.post(CallbackRunnable(callback as Callback<Any>, webView to result.value))
                is Result.Failure -> reportError(result.error)
            }
        }, EventFactory(sdkConfig), record)(placementId)
    }

    /**
     * Turns the message into UTF-8 bytes and hands them to decodeJsonData. A failure at either
     * step comes back as a Failure; only the non-SDK throwables that decodeJsonData lets through
     * escape as exceptions.
     */
    private fun <T> decode(message: String, decoder: (JsonValue.JsonObject, Parser.Backtrace) -> T): Result<T, Error> =
        when (val bytes = Parser.converter.stringToUtf8(message)) {
            is Result.Success -> Parser.converter.decodeJsonData(bytes.value, decoder, SafeCastAdapter(Parser.converter))
            is Result.Failure -> bytes
        }
}
