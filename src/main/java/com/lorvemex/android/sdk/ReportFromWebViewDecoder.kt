/*
 * Decodes a JSON object sent from a web view into a DetectionObserving.Internal.ReportFromWebView,
 * and is exposed as a two-argument function that takes the record and a parser backtrace. invoke
 * reads six required members in a fixed order: blockingType, blockingId, isBlocked, impressionData
 * with its nested provider, debug_id_inapp and debug_id_inwebview. It checks the JSON kind of each
 * one. The backtrace path is shared state: each lookup adds a name and each successful decode
 * removes it, so the path shows where a failure happened. The first missing or mistyped member
 * stops decoding with an Error.ParserDecoding, and members not in that list are never read.
 */
package com.lorvemex.android.sdk

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Acts as a bound two-argument reference to decode_Throws in ConfigCodecKt, so it can be passed
 * wherever a Function2 of record and backtrace is expected; the supertype holds the receiver,
 * owner, name and JVM signature that describe the reference.
 */
internal class ReportFromWebViewDecoder(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        ConfigCodecKt::class.java,
        "decode_Throws",
        "decode_Throws(Lcom/lorvemex/android/sdk/DetectionObserving\$Internal\$ReportFromWebView\$Companion;Lcom/lorvemex/android/sdk/JSON\$Record;Lcom/lorvemex/android/sdk/Parser\$Backtrace;)Lcom/lorvemex/android/sdk/DetectionObserving\$Internal\$ReportFromWebView;",
        1
    ),
    Function2<JsonValue.JsonObject, Parser.Backtrace, Any?> {
    /**
     * Returns the concrete report type instead of Any?, which Kotlin allows as a covariant
     * override of Function2.invoke.
     */
    override fun invoke(
        record: JsonValue.JsonObject,
        backtrace: Parser.Backtrace
    ): DetectionObserving.Internal.ReportFromWebView {
        // Top-level lookups search this map, while provider is searched in impressionData's own
        // members.
        val members = record.members

        // Each member lookup pushes its name onto the backtrace; it is popped once the member is decoded.
        val blockingTypeJson = RequiredField.enter(
            "blockingType",
            Int::class.javaObjectType,
            backtrace.path,
            members,
            "blockingType"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        // A missing member is reported at the enclosing record because there is no value to point
        // at, while a member of the wrong kind is reported at that value along with the expected
        // and actual classes.
        if (blockingTypeJson !is JsonValue.JsonNumber) {
            // The throw comes before the pop, so the failing name is still on the path: a string
            // "3" for blockingType gives an error whose path ends in blockingType, expecting
            // JsonNumber.
            throw Error.ParserDecoding.atLocation(
                blockingTypeJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JsonValue.JsonNumber::class.java),
                    blockingTypeJson.javaClass
                )
            )
        }
        val blockingType = blockingTypeJson.number.toInt()
        // removeLastOrNull leaves an empty path unchanged instead of throwing.
        backtrace.path.removeLastOrNull()

        val blockingIdJson = RequiredField.enter(
            "blockingId",
            String::class.java,
            backtrace.path,
            members,
            "blockingId"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        // Only a JSON string is accepted, so a numeric id such as 42 is rejected rather than
        // converted.
        if (blockingIdJson !is JsonValue.JsonString) {
            throw Error.ParserDecoding.atLocation(
                blockingIdJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JsonValue.JsonString::class.java),
                    blockingIdJson.javaClass
                )
            )
        }
        val blockingId = blockingIdJson.text
        backtrace.path.removeLastOrNull()

        val isBlockedJson = RequiredField.enter(
            "isBlocked",
            Boolean::class.javaObjectType,
            backtrace.path,
            members,
            "isBlocked"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        // A string such as "true" fails here; only a JSON boolean passes.
        if (isBlockedJson !is JsonValue.JsonBoolean) {
            throw Error.ParserDecoding.atLocation(
                isBlockedJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JsonValue.JsonBoolean::class.java),
                    isBlockedJson.javaClass
                )
            )
        }
        val isBlocked = isBlockedJson.value
        backtrace.path.removeLastOrNull()

        val impressionDataJson = RequiredField.enter(
            "impressionData",
            DetectionObserving.Internal.ImpressionData::class.java,
            backtrace.path,
            members,
            "impressionData"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        // impressionData stays on the path while its nested provider is decoded.
        if (impressionDataJson !is JsonValue.JsonObject) {
            throw Error.ParserDecoding.atLocation(
                impressionDataJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JsonValue.JsonObject::class.java),
                    impressionDataJson.javaClass
                )
            )
        }
        // During this lookup the path ends with impressionData followed by provider.
        val providerJson = RequiredField.enter(
            "provider",
            String::class.java,
            backtrace.path,
            impressionDataJson.members,
            "provider"
        ) ?: throw Error.ParserDecoding.atLocation(
            impressionDataJson,
            backtrace,
            Error.ParserDecodingFieldMissingAtLocation
        )
        // A missing provider is reported at the nested object, not at the outer record.
        if (providerJson !is JsonValue.JsonString) {
            throw Error.ParserDecoding.atLocation(
                providerJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JsonValue.JsonString::class.java),
                    providerJson.javaClass
                )
            )
        }
        val provider = providerJson.text
        // This removes provider; the next pop removes impressionData, and both are needed so that
        // the debug-id lookups start from the outer path again.
        backtrace.path.removeLastOrNull()
        // Only provider is read from the nested object; any other members there are ignored.
        val impressionData = DetectionObserving.Internal.ImpressionData(provider)
        backtrace.path.removeLastOrNull()

        val debugIdViaAppJson = RequiredField.enter(
            "debug_id_inapp",
            Int::class.java,
            backtrace.path,
            members,
            "debug_id_inapp"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (debugIdViaAppJson !is JsonValue.JsonNumber) {
            throw Error.ParserDecoding.atLocation(
                debugIdViaAppJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JsonValue.JsonNumber::class.java),
                    debugIdViaAppJson.javaClass
                )
            )
        }
        val debugIdViaApp = debugIdViaAppJson.number.toInt()
        backtrace.path.removeLastOrNull()

        val debugIdViaWebViewJson = RequiredField.enter(
            "debug_id_inwebview",
            Int::class.java,
            backtrace.path,
            members,
            "debug_id_inwebview"
        ) ?: throw Error.ParserDecoding.atLocation(record, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (debugIdViaWebViewJson !is JsonValue.JsonNumber) {
            throw Error.ParserDecoding.atLocation(
                debugIdViaWebViewJson,
                backtrace,
                Error.ParserDecodingJSONTypeUnexpected.of(
                    arrayOf<Class<*>>(JsonValue.JsonNumber::class.java),
                    debugIdViaWebViewJson.javaClass
                )
            )
        }
        // The web view's debug id is required and converted, but not kept in the report.
        debugIdViaWebViewJson.number.toInt()
        backtrace.path.removeLastOrNull()

        // The arguments follow the decode order, with debug_id_inapp last; no debug id from the
        // web view is passed.
        return DetectionObserving.Internal.ReportFromWebView(
            blockingType,
            blockingId,
            isBlocked,
            impressionData,
            debugIdViaApp
        )
    }
}
