/*
 * Fetches a property's remote config over HTTP and decodes it into a CdnConfigResolver wrapped in
 * SiteConfig. Network and decode failures come back as Result failures; the call does not throw
 * them.
 */
package com.lorvemex.android.sdk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads and decodes the remote config of a property id from the config server. It blocks, so
 * it runs on Lorvemex's background executor.
 */
internal object SiteConfigLoader {
    /**
     * The decoded remote config document.
     */
    class SiteConfig(val resolver: CdnConfigResolver)

    /**
     * Reads "<cdnUrl><propertyId>/config.json". A failed download (an HTTP error such as 404
     * included) is Unexpected; a malformed document fails with the decoder's error.
     */
    fun load(propertyId: PropertyId): Result<SiteConfig, Error> {
        val bytes = try {
            // The relative spec resolves against cdnUrl, so cdnUrl needs a trailing slash to keep
            // its last path segment: a base path ending "/v1/" gives "/v1/<id>/config.json", while
            // "/v1" would drop v1.
            val connection = URL(SdkConfig.cdnUrl, propertyId.value + "/config.json").openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds, so connecting and each read wait at most 10
            // seconds; a timeout raises SocketTimeoutException, which is an IOException.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                // use closes the stream before disconnect runs, even when reading throws.
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Only IOException is caught here; any other throw propagates to the caller.
            return Result.Failure(Error.Unexpected.fromThrowable(e))
        }
        return when (val decoded = Parser.converter.decodeJsonData(
            bytes,
            DecodeConfigFunction(CdnConfigResolver.Companion),
            SafeCastAdapter(Parser.converter)
        )) {
            is Result.Success -> Result.Success(SiteConfig(decoded.value))
            is Result.Failure -> Result.Failure(decoded.error)
        }
    }
}
