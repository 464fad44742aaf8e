/*
 * Builds error-report payloads tagged with a property id. They come either from an Error, filtered
 * by the SDK config's report categories, or unconditionally from a script record. Both paths
 * derive prefixedTPId through tagFor, which encodes the property id with an unknown placement and
 * zero size.
 */
package com.lorvemex.android.sdk

/**
 * Error report payload. Both factories set src to "InApp.Android" and debugIdInWebView to null.
 */
class Werror {
    @LorvemexAPI
    val label: String

    @LorvemexAPI
    val src: String

    @LorvemexAPI
    val message: JsonValue

    @LorvemexAPI
    val propertyId: PropertyId

    @LorvemexAPI
    val prefixedTPId: String

    val debugIdInApp: Int

    val debugIdInWebView: UInt?

    companion object WerrorFactory {
        // Inputs for encode; width and height must be non-null, since encode forces them with !!
        // and throws otherwise.
        class ErrorDetails(
            val placement: String?,
            val height: Double?,
            val width: Double?
        ) {  }

        internal fun fromError(error: Error, sdk: SdkConfig, debugIdInApp: Int): Werror? {
            // A Werror is built only when at least one of the error's categories is in
            // errorsTagsToReport; otherwise null tells callers to send nothing.
            return if (sdk.errorsTagsToReport.intersect(error.categories).isNotEmpty()) {
                val tpid = sdk.propertyId
                Werror(
                    label = error.label,
                    src = "InApp.Android",
                    message = error.jsonMessage,
                    propertyId = tpid,
                    prefixedTPId = tagFor(tpid),
                    debugIdInApp = debugIdInApp,
                    debugIdInWebView = null
                )
            } else {
                null
            }
        }

        // Unlike fromError, no category check applies here: the record's name becomes the label
        // and its source the message.
        internal fun fromRecord(record: ScriptDescriptor, tpid: PropertyId, debugIdInApp: Int): Werror {
            return Werror(
                label = record.name,
                src = "InApp.Android",
                message = record.source,
                propertyId = tpid,
                prefixedTPId = tagFor(tpid),
                debugIdInApp = debugIdInApp,
                debugIdInWebView = null
            )
        }

        // Builds tpid//placement/:WIDTHxHEIGHT, writing a null placement as in-app-unknown, then
        // converts it to UTF-8 and decodes it back. If either step fails, the result is
        // not_established.
        fun encode(details: ErrorDetails, tpid: PropertyId): String {
            val encoded = Parser.converter.stringToUtf8(
                tpid.value + "//" + (details.placement ?: "in-app-unknown") + "/:" + details.width!! + "x" + details.height!!
            )
            val decoded: Result<String, Error> = when (encoded) {
                is Result.Success -> Parser.converter.decodeUtf8(encoded.value)
                is Result.Failure -> Result.Failure(encoded.error)
            }
            return when (decoded) {
                is Result.Success -> decoded.value
                is Result.Failure -> "not_established"
            }
        }

        // For a property id value p1, the text before conversion is p1//in-app-unknown/:0.0x0.0.
        // The tag is wt_ plus the decoded text, or wt_not_established on failure.
        fun tagFor(tpid: PropertyId): String {
            return "wt_" + encode(
                ErrorDetails(
                    placement = "in-app-unknown",
                    height = 0.0,
                    width = 0.0
                ),
                tpid
            )
        }
    }

    constructor(label: String, src: String, message: JsonValue, propertyId: PropertyId, prefixedTPId: String, debugIdInApp: Int, debugIdInWebView: UInt?) {
        this.label = label
        this.src = src
        this.message = message
        this.propertyId = propertyId
        this.prefixedTPId = prefixedTPId
        this.debugIdInApp = debugIdInApp
        this.debugIdInWebView = debugIdInWebView
    }
}
