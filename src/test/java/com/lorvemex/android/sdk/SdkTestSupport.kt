/*
 * Shared helpers for the Robolectric tests. CdnStandIn serves config files from a temporary
 * directory through a StubServer and records what the SDK posts. initWith and initInstance run
 * Lorvemex.init against a freshly published config and wait for its completion on the main looper.
 * A typical test publishes a config, inits, and compares werrorLabels(mark) with the posts added
 * since mark. awaitMain keeps the main looper turning while background work finishes.
 */
package com.lorvemex.android.sdk

import android.os.Looper
import com.lorvemex.stubs.StubServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.withLock

/**
 * The config and reporting stand-in server, shared by the tests of one Robolectric sandbox
 * (SdkConfig reads lorvemex.cdnUrl once). Each test publishes its config under its own property id.
 */
internal object CdnStandIn {
    val root: File = Files.createTempDirectory("lorvemex-cdn").toFile()
    /**
     * The property is set when CdnStandIn is first touched, so a test must use it before anything
     * reads lorvemex.cdnUrl.
     */
    val server = StubServer(root).also { System.setProperty("lorvemex.cdnUrl", it.url) }
    private var count = 0

    /**
     * Writes config.json (SERVER stands for this server's address) for a new property id.
     */
    fun publish(json: String): String {
        // "property-id-" has 12 characters and is padded with '0' to 23, then given four digits,
        // making the 27-character id that Settings accepts. For example, count 1 ends in "0001".
        // Past 9999 the suffix grows and the id becomes longer.
        val id = "property-id-".padEnd(27 - 4, '0') + String.format("%04d", ++count)
        write(id, json)
        return id
    }

    fun write(id: String, json: String) {
        // Configs live at <root>/<id>/config.json, with SERVER replaced by the server's url.
        File(root, "$id/config.json").apply { parentFile!!.mkdirs() }.writeText(json.replace("SERVER", server.url))
    }

    /**
     * A config with only the common section: the servers plus the given entries.
     */
    fun common(vararg entries: String, extra: String = ""): String =
        "{\"common\": {\"global.servers.metrics\": \"SERVER\", \"inApp.servers.scanning.script\": \"SERVER\"" +
            entries.joinToString("") { ", $it" } + "}$extra}"

    /**
     * Labels of the werrors posted since the call to mark, once the SDK's executor is idle.
     */
    fun werrorLabels(mark: Int = 0): List<String> {
        // Waits for an empty task on Lorvemex.executor before reading posts, so reports queued
        // there get a chance to reach the server first.
        Lorvemex.executor.submit {}.get()
        // Only /werror posts are kept. Each body is parsed and its "label" string read; a body of
        // any other shape fails its cast.
        return server.posts.drop(mark).filter { it.first == "/werror" }
            .map { (JsonValue.parseJson(it.second) as Result.Success).value }
            .map { ((it as JsonValue.JsonObject).members["label"] as JsonValue.JsonString).text }
    }
}

/**
 * Runs the main looper until value gives non-null (background work posts there), for at most 10 s.
 */
internal fun <T : Any> awaitMain(value: () -> T?): T {
    // Ten seconds of wall-clock time, not looper time.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the first non-null value; null keeps the loop going.
        value()?.let { return it }
        // check throws IllegalStateException("timed out") once the deadline passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Gives background threads time to post their work to the main looper.
        Thread.sleep(5)
    }
}

/**
 * Lorvemex.init as an app calls it, for a property whose config is json; returns the completion's result.
 */
internal fun initWith(json: String, settings: (String) -> Settings = { (Settings.with(it) as Result.Success).value }): Result<Any, Error> {
    // Clearing both fields means a leftover instance from an earlier test cannot stand in for this
    // init's result, and lets failure tests check that nothing was published.
    Lorvemex.registrationLock.withLock {
        Lorvemex.registration = null
        Lorvemex.pendingRegistration = null
    }
    var result: Result<Any, Error>? = null
    // The settings get the newly published property id; the completion only records its result,
    // which awaitMain polls.
    Lorvemex.init(settings(CdnStandIn.publish(json))) { result = it }
    return awaitMain { result }
}

/**
 * The casts fail for a failed init or a non-Lorvemex value.
 */
internal fun initInstance(json: String, settings: (String) -> Settings = { (Settings.with(it) as Result.Success).value }): Lorvemex =
    (initWith(json, settings) as Result.Success).value as Lorvemex
